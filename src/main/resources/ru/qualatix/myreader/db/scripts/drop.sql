-- Drops everything create.sql makes. Run with errors ignored, views first.
drop view if exists root_feed_item;
drop view if exists feed_item;
drop view if exists post_item;
drop table if exists post_cat;
drop table if exists feed_cat;
drop table if exists post;
drop table if exists cat;
drop table if exists feed;
drop table if exists account;
drop table if exists exc;

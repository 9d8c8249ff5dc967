/*
 * Holds the read, starred, liked and shared flags of one post and reports each real change to a
 * listener. Each setter compares the new value with the stored one. Only when they differ does it
 * call the listener with the post id and the matching PostStatus, and then it stores the value.
 */
package ru.qualatix.myreader.feeds.statuses;

import java.io.Serializable;

import ru.qualatix.myreader.model.PostStatus;

/**
 * Класс для инфы об изменении статуса. Изменщик статусов занимается:
 * 
 * - если установили-сняли статус, то передает в листенер.
 */
public class ChangedStatus implements Serializable {

  /**
   * The argument order puts shared before liked. The listener must be non-null for any setter call
   * that changes a flag.
   */
  public ChangedStatus(final long postId, final boolean read, final boolean starred, final boolean shared,
      final boolean liked, final StatusChangeListener listener) {
    this.postId = postId;
    this.read = read;
    this.starred = starred;
    this.liked = liked;
    this.shared = shared;
    this.listener = listener;

  }

  private final long postId;

  private boolean read;
  private boolean starred;
  private boolean liked;
  private boolean shared;

  private final StatusChangeListener listener;

  public boolean isRead() {
    return read;
  }

  public void setRead(final boolean read) {
    // Setting the same value twice notifies once: read false→true fires, a second true is silent.
    // The field is written after the call, so during the callback the getter still returns the old
    // value.
    if (read != this.read) {
      listener.onStatusChange(postId, PostStatus.READ, read);
    }
    this.read = read;
  }

  public boolean isStarred() {
    return starred;
  }

  public void setStarred(final boolean starred) {
    if (starred != this.starred) {
      listener.onStatusChange(postId, PostStatus.STARRED, starred);
    }
    this.starred = starred;
  }

  public boolean isLiked() {
    return liked;
  }

  public void setLiked(final boolean liked) {
    if (liked != this.liked) {
      listener.onStatusChange(postId, PostStatus.LIKED, liked);
    }
    this.liked = liked;
  }

  public boolean isShared() {
    return shared;
  }

  public void setShared(final boolean shared) {
    if (shared != this.shared) {
      listener.onStatusChange(postId, PostStatus.SHARED, shared);
    }
    this.shared = shared;
  }

}

package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.common.swipe.SwipeAction;
import ru.qualatix.myreader.newimpl.post.PostFragment;

/**
 * Base for swipe actions on a PostFragment; subclasses call methods on the stored post.
 */
public abstract class AbstractPostAction implements SwipeAction {
	protected AbstractPostAction(PostFragment post) {
		this.post = post;
	}
	
	protected final PostFragment post;
}

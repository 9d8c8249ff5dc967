/*
 * Swipe action that likes the post and always shows the same icon.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class LikeAction extends AbstractPostAction {
	public LikeAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        post.like();
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_menu_emoticons;
	}
}

/*
 * Swipe action that always sends the post's link, with a conversation icon.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class SendLinkAction extends AbstractPostAction {
	public SendLinkAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        post.sendLink();
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_menu_start_conversation;
	}
}

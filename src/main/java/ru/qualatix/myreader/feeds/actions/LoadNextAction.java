/*
 * Swipe action that moves to the next post; on the last post it returns to the list when
 * isToListAfterRead is set.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class LoadNextAction extends AbstractPostAction {
	public LoadNextAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		// Disabled only on the last post when returning to the list after reading is turned off.
		return ValraZo.getSettings().isToListAfterRead() ||
			   !post.isLast();
	}

	@Override
	public void execute() {
        if (post.isLast()) {
            if (ValraZo.getSettings().isToListAfterRead()) {
                post.goBackToList();
            }
        } else {
            post.loadNext();
        }
	}

	@Override
	public int getIconResource() {
		return post.isLast() ?
				(ValraZo.getSettings().isToListAfterRead() ? 
						R.drawable.ic_menu_revert :
						R.drawable.arrow_right) :
				R.drawable.arrow_right;
	}
}

/*
 * Swipe action that calls read on the post and may then move on to the next post or back to the
 * list, depending on the after-mark setting.
 */
package ru.qualatix.myreader.feeds.actions;

import ru.qualatix.myreader.ValraZo;
import ru.qualatix.myreader.R;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.newimpl.post.PostFragment;
import ru.qualatix.myreader.settings.MarkReadTask;

public class ChangeStatusAction extends AbstractPostAction {
	public ChangeStatusAction(PostFragment post) {
		super(post);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() {
        // The status is read before read() runs, so the follow-up step depends on the state the
        // post had beforehand.
        boolean after = post.getStatus(PostStatus.READ);
        post.read();
        
        if (ValraZo.getSettings()
                .getAfterMark() != MarkReadTask.NONE &&
            after)
        {
            if (ValraZo.getSettings()
                    .getAfterMark() == MarkReadTask.NEXT)
            {
                // Goes through the post's own next action, so that action's rules about the end of
                // the list apply.
                post.getActions().next.execute();
            } else if (ValraZo.getSettings()
                    .getAfterMark() == MarkReadTask.TO_LIST) {
                post.goBackToList();
            }
        }
	}

	@Override
	public int getIconResource() {
		// The icon follows the current read status each time it is asked for.
		return post.getStatus(PostStatus.READ) ?
				R.drawable.ic_menu_mark :
				R.drawable.ic_menu_mark_no;
	}
}

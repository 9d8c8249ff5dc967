package ru.qualatix.myreader.feeds.statuses;

import ru.qualatix.myreader.model.PostStatus;

/**
 * ChangedStatus calls this only when a flag really flips, never for a repeated equal value.
 */
public interface StatusChangeListener {

  /**
   * Вызывается, когда установили-сняли статус
   * 
   * @param postId
   * @param status
   * @param hasStatus
   */
  void onStatusChange(long postId, PostStatus status, boolean hasStatus);

}

/*
 * Data source that reports to listeners, loads from a position, and says whether loading rows show
 * at either end.
 */
package ru.seldalin.lists.cool;

public interface CoolContentDescriptor {
	public void addContentListener(ContentListener listener);
	public void removeContentListener(ContentListener listener);
	
	public void loadData(int position);
	
	public boolean isStartLoading();
	public boolean isEndLoading();
}

package ru.seldalin.content;

/**
 * Adapter can have different order of data objects and views
 */
public interface IncorrectOrderAdapter {
    /**
     * @param dataPos position of data (content provider)
     * @return position of view in the adapter
     */
    int getAdapterPos(int dataPos);

    /**
     * @param adapterPos position of view in the adapter
     * @return position of data (content provider)
     */
    int getDataPos(int adapterPos);
}

/*
 * Value key pairing a type string with a load number, equal when both match.
 */
package ru.qualatix.myreader.model;

public class LoadInfo {
    public final String typeId;
    public final long loadId;

    public LoadInfo(String typeId, long loadId) {
        this.typeId = typeId;
        this.loadId = loadId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoadInfo loadInfo = (LoadInfo) o;

        if (loadId != loadInfo.loadId) return false;
        if (!typeId.equals(loadInfo.typeId)) return false;

        return true;
    }

    /**
     * Folds the long by XORing its high and low halves, so loadId 1L<<32 and loadId 1 both give 1;
     * typeId must be non-null.
     */
    @Override
    public int hashCode() {
        int result = typeId.hashCode();
        result = 31 * result + (int) (loadId ^ (loadId >>> 32));
        return result;
    }
}

/*
 * Mutable bookkeeping for laying items into lines: per-line sizes and per-line maximums kept in
 * arrays that must be allocated before use, a current line and position, and row and column
 * counters. placeItem fills lines in order and wraps when an item does not fit, while
 * moveToShortestLine picks a line by its accumulated size. All indexed accessors throw
 * IndexOutOfBoundsException past the allocated length.
 */
package se.lanteno.dynapp.cell.dynamic.collection;

class FlexLineTracker {
    private int rowCount;
    private int columnCount;
    private int currentLine;
    /**
     * Empty until allocateLineSizes is called, so getLineCount is 0 and moveToShortestLine throws
     * on a fresh tracker.
     */
    private int[] lineSizes = new int[0];
    private int[] maxSizes = new int[0];
    private int currentPosition;
    private int usedSize;

    public int getCurrentPosition() {
        return currentPosition;
    }

    public int getMaxSize(int i) {
        if (i >= maxSizes.length)
            throw new IndexOutOfBoundsException("Line does not exist");
        return maxSizes[i];
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getLineCount() {
        return lineSizes.length;
    }

    public int getCurrentLine() {
        return currentLine;
    }

    public int getLineSize(int i) {
        if (i >= lineSizes.length)
            throw new IndexOutOfBoundsException("Line does not exist");
        return lineSizes[i];
    }

    public void addRow() {
        rowCount++;
    }

    public void addColumn() {
        columnCount++;
    }

    public void moveToShortestLine(int size, int spacing) {
        int minIndex = 0;
        int minValue = getLineSize(0);

        for(int i = 1; i < getLineCount(); i++){
            if(getLineSize(i) + (2 * (size + spacing) / 3) <= minValue){
                minIndex = i;
                minValue = getLineSize(i);
            }
        }

        // After the loop the chosen line's size is stored in currentLine and its index in
        // currentPosition.
        currentLine = minValue;
        currentPosition = minIndex;
        setLineSize(minIndex, getLineSize(minIndex) + spacing + size);
    }

    /**
     * Places an item on the current line, moving on to the next line when it does not fit.
     * @param index of the item
     * @param size of the layed out item (without spacing)
     * @param spacing between items
     * @param totalSize along the given line (max line length)
     */
    public void placeItem(int index, int size, int spacing, int totalSize) {
        // Example with totalSize 100, spacing 10 and usedSize 80: an item of size 30 needs 120, so
        // it starts the next line at position 0 with usedSize 30; on the last line it is placed at
        // position 90 instead and usedSize becomes 120, past totalSize. The first item on a line
        // never wraps because usedSize is 0.
        if (usedSize + size + spacing > totalSize && usedSize > 0 && currentLine + 1 < lineSizes.length) {
            currentLine++;
            currentPosition = 0;
            usedSize = size;
        }
        else {
            if (usedSize > 0)
                currentPosition = usedSize + spacing;
            usedSize = currentPosition + size;
        }
    }

    public void updateMaxSize(int index, int width) {
        if (index >= maxSizes.length)
            throw new IndexOutOfBoundsException("Line does not exist");
        // Keeps the largest width reported for the line.
        if (maxSizes[index] < width)
            maxSizes[index] = width;
    }

    public void allocateMaxSizes(int size) {
        maxSizes = new int[size];
    }

    public void setRowCount(int rows) {
        this.rowCount = rows;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setLineSize(int index, int size) {
        if (index >= lineSizes.length)
            throw new IndexOutOfBoundsException("Line does not exist");
        lineSizes[index] = size;
    }

    public void updateLineSize(int index, int size) {
        if (index >= lineSizes.length)
            throw new IndexOutOfBoundsException("Line does not exist");
        if (lineSizes[index] < size)
            lineSizes[index] = size;
    }

    public void allocateLineSizes(int size) {
        lineSizes = new int[size];
    }
}

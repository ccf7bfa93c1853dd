package suffixtree;

/**
 * An edge of the suffix tree, labelled by text[beginIndex..endIndex], both inclusive.
 */
public class Edge implements Comparable<Edge> {
    private final int[] text;
    Node start;
    private final Node end;
    int beginIndex;
    private final int endIndex;

    Edge(int[] text, Node start, Node end, int beginIndex, int endIndex) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
        end.parentEdge = this;
    }

    public Node getStart() {
        return start;
    }

    public Node getEnd() {
        return end;
    }

    public int getBeginIndex() {
        return beginIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getSpan() {
        return endIndex - beginIndex;
    }

    /**
     * Orders edges by their first symbol, so that the root's edges sort by marker position.
     */
    @Override
    public int compareTo(Edge other) {
        return Integer.compare(text[beginIndex], other.text[other.beginIndex]);
    }
}

package suffixtree;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * A node of the suffix tree: the edge above it (null for the root) and the edges below it, keyed
 * by their first symbol.
 */
public class Node {
    public Edge parentEdge;
    public final LinkedMap<Integer, Edge> children = new LinkedMap<>();
    /** Ukkonen's suffix link; null stands for the root. */
    Node suffixLink;
}

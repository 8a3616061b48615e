package com.quadarix.core;

/**
 * The data of a route network node that a path search reaches.
 *
 * @see PathNode
 */
final class MPNodeData {
}

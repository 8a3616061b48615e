/*
 * Plain record of one node's search state; cost starts at Double.MAX_VALUE, and row, column and
 * heap slot start at -1.
 */
package com.quadarix.core;

class PathNode
{

    int rowIndex;
    int colIndex;
    int       heapIndex;
    double    cost;
    PathGraph owner;
    MPNodeData nodeData;
    MPNodeData targetData;
    boolean visited;

    PathNode()
    {
        cost = Double.MAX_VALUE;
        rowIndex = -1;
        colIndex = -1;
        heapIndex = -1;
        visited = false;
    }

}

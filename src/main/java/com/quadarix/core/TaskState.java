/*
 * Two values: a download task is either still executing or finished.
 */
package com.quadarix.core;

/**
 * The state of a download task.
 */
public enum TaskState
{
    EXECUTING,
    FINISHED
}

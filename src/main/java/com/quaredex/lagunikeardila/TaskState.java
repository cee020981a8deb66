/*
 * Five states a task can report; the enum carries no behaviour.
 */
package com.quaredex.lagunikeardila;

/**
 * The state of a playlist storage or expander task.
 */
enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}

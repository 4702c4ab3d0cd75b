/*
 * One release callback per result id.
 */
package com.google.android.gms.common.api;

/**
 * Replacement for the Play services result store (shrunk name o): told, by result id, that a
 * tracked call's result is released.
 */
public interface o {
    void a(Integer resultId);
}

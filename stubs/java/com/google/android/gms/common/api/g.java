package com.google.android.gms.common.api;

/**
 * Replacement for the Play services result type (shrunk name g): the bound of a pending call's
 * result. nh uses it only as a type.
 */
public interface g {
}

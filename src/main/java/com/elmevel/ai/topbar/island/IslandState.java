/*
 * Three display modes the island view renders: hidden, compact, expanded.
 */
package com.elmevel.ai.topbar.island;

public enum IslandState { HIDDEN, COMPACT, EXPANDED }

package com.belrezo.api;

/**
 * Marker for Pifu events. Implement on any event you publish or subscribe to.
 */
public interface PifuEvent {}

/*
 * Interface with one no-argument, void method for fetching upcoming events.
 */
package com.cyrifen.services;

public interface SongkickService {
    void getUpcomingEvents();
}

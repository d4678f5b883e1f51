/*
 * Posted by CtrActivity at the end of onResume, after the view resumes.
 */
package com.zf3.core.events;

/**
 * Event with no payload, delivered over the default EventBus.
 */
public class GameActivityOnResumeCalled {
    public GameActivityOnResumeCalled() {
    }
}

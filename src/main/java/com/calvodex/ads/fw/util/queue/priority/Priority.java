package com.calvodex.ads.fw.util.queue.priority;

/**
 * Order in which queued entries are taken: HIGH first, DEFAULT last.
 */
public enum Priority
{
    HIGH, MEDIUM, DEFAULT
}

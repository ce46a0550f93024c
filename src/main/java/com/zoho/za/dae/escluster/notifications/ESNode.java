package com.zoho.za.dae.escluster.notifications;

/**
 * A node whose heap is too small for the data it holds, in GB.
 */
public class ESNode {

    public final double heapRequired;
    public final double heapAllocated;
    public final double diskUsed;

    public ESNode(double heapRequired, double heapAllocated, double diskUsed) {
        this.heapRequired = heapRequired;
        this.heapAllocated = heapAllocated;
        this.diskUsed = diskUsed;
    }
}

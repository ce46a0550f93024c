package com.calvodex.ads.fw.common.mssp.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The states of an MSSP client (FwMSSPClients.STATUS_ID) and the status code each is shown and
 * filtered by: 0 reachable, 1 partly reachable, 2 not usable.
 */
public enum MSSPClientStatus
{
    SUCCESS(1, 0),
    PARTIALLY_REACHABLE(2, 1),
    UNREACHABLE(3, 2),
    INCOMPATIBLE(4, 2);

    private final int statusId;
    private final int statusCode;

    MSSPClientStatus(int statusId, int statusCode)
    {
        this.statusId = statusId;
        this.statusCode = statusCode;
    }

    public int getStatusId()
    {
        return statusId;
    }

    /**
     * The STATUS_IDs of the states shown with the code.
     */
    public static List<Integer> getStatusIdsByStatusCode(int statusCode)
    {
        List<Integer> statusIds = new ArrayList<>();
        for (MSSPClientStatus status : values()) {
            if (status.statusCode == statusCode) {
                statusIds.add(status.statusId);
            }
        }
        return statusIds;
    }

    /**
     * The code of the named state.
     */
    public static int getStatusCode(String status)
    {
        return valueOf(status).statusCode;
    }
}

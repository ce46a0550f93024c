/*
 * Data-dictionary change listener that adds nothing to DefaultDDChangeListener.
 */
package com.calvodex.log360.patchupdate;

import com.adventnet.persistence.migration.DefaultDDChangeListener;

public class Log360DDChangeListener extends DefaultDDChangeListener {
}

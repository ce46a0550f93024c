package com.calvodex.ads.fw.dbsync;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Scheduled task: drops from the DB sync log the events every product this server distributes to
 * has received. With no such product, the whole log goes; a product integrated later gets the
 * existing data instead.
 */
public class DBSyncLogClearance implements Task {

	private static Logger out = Logger.getLogger("ADSDBSyncLogger");

	@Override
	public void executeTask(TaskContext taskContext) {
		try {
			long deliveredToAll = DBSyncLogHandler.getLatestEventId();
			List<Long> products = DBSyncModulesContainer.getProducts(DBSyncModulesContainer.DISTRIBUTION);
			for (Long productId : products) {
				Long delivered = DBSyncModulesContainer.getLastEventId(DBSyncModulesContainer.DISTRIBUTION, productId);
				deliveredToAll = Math.min(deliveredToAll, delivered == null ? 0 : delivered);
			}
			int removed = DBSyncLogHandler.removeEventsUpTo(deliveredToAll);
			out.log(Level.INFO, "DB sync log clearance removed {0} events up to {1}", new Object[] { removed, deliveredToAll });
		} catch (Exception e) {
			out.log(Level.WARNING, "DB sync log clearance failed", e);
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}
}

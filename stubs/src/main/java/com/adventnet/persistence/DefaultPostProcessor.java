// Stand-in for the maker's patch framework: the base of a patch's post-processor, which the update
// manager calls for the database changes. installPatch runs updateDDs, the patch dir's dd/*.sql
// files in name order (statements end with ";" at a line end), then updateDOXmls: each data XML
// under doxml/ (its path there is its path in the install) is compared with the install's copy,
// and the changes from the old file to the new one are applied to the database and the new file
// put in place. The listeners are the classes dd.listener and doxml.listener name.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

    private Properties patchProperties;

    /** 1 lets the installation go on; any other value stops it, with getErrorMsg. */
    public int preInstall(Properties properties) {
        return 1;
    }

    public void installPatch(Properties properties) throws Exception {
        patchProperties = properties;
        updateDDs();
        updateDOXmls();
    }

    public void updateDDs() throws Exception {
        DefaultDDChangeListener listener = listener("dd.listener", new DefaultDDChangeListener());
        for (Path file : patchFiles("dd", ".sql")) {
            String name = file.getFileName().toString();
            if (!listener.preInvoke(name)) {
                continue;
            }
            String[] statements = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)");
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                connection.setAutoCommit(false);
                try (Statement statement = connection.createStatement()) {
                    for (String sql : statements) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                    connection.commit();
                } catch (Exception e) {
                    connection.rollback();
                    throw e;
                }
            }
            MetaDataUtil.clearTableDefinition(null);
            listener.postInvoke(name);
        }
    }

    public void updateDOXmls() throws Exception {
        DefaultDOXMLChangeListener listener = listener("doxml.listener", new DefaultDOXMLChangeListener());
        Path root = Paths.get(patchProperties.getProperty("patch.dir"), "doxml");
        for (Path file : patchFiles("doxml", ".xml")) {
            String name = root.relativize(file).toString().replace(File.separatorChar, '/');
            if (listener.skipXML(name)) {
                LOGGER.log(Level.INFO, "Data XML {0} skipped", name);
                continue;
            }
            File installed = new File(UpdateManagerUtil.getHomeDirectory(), name);
            Row confFile = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*" + name, QueryConstants.LIKE))
                    .getFirstRow("ConfFile");
            Map patternVsValue = confFile == null ? null : Xml2DoConverter.getPatternVsValue((Long) confFile.get("FILEID"));
            DataObject oldData = installed.exists() ? Xml2DoConverter.transform(installed.toURI().toURL(), false, patternVsValue)
                    : DataAccess.constructDataObject();
            DataObject newData = Xml2DoConverter.transform(file.toUri().toURL(), true, patternVsValue);
            DataObject existing = DataAccess.constructDataObject();
            List<Object> tables = new ArrayList<>(oldData.getTableNames());
            tables.addAll(newData.getTableNames());
            for (Object table : tables) {
                if (!existing.containsTable(table.toString())) {
                    for (Iterator<Row> rows = DataAccess.get(table.toString(), (Criteria) null).getRows(table.toString()); rows.hasNext();) {
                        existing.addRow(rows.next());
                    }
                }
            }
            XmlChangeNotifyObject notifyObject = new XmlChangeNotifyObject(existing, oldData.diff(newData));
            if (listener.preInvoke(name, notifyObject)) {
                DataAccess.update(notifyObject.getXMLDiffDO());
                listener.postInvoke(name, notifyObject.getXMLDiffDO());
                Files.createDirectories(installed.getParentFile().toPath());
                Files.copy(file, installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** After a successful installation: persistence starts again on the changed tables. */
    public void postInstall(Properties properties, int returnVal) throws Exception {
        PersistenceInitializer.stopDB();
        PersistenceInitializer.initializeDB(new File(UpdateManagerUtil.getHomeDirectory(), "conf").getPath());
    }

    /** Called when the installation fails; 1 when the hook's own revert went well. */
    public int preRevert(Properties properties) {
        return 1;
    }

    public String getErrorMsg() {
        return null;
    }

    /** Files of the install, relative to its home, to keep a copy of before the changes. */
    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return true;
    }

    @SuppressWarnings("unchecked")
    private <T> T listener(String key, T otherwise) throws ReflectiveOperationException {
        String className = patchProperties.getProperty(key);
        return className == null || className.trim().isEmpty() ? otherwise
                : (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    }

    private List<Path> patchFiles(String folder, String suffix) throws Exception {
        Path root = Paths.get(patchProperties.getProperty("patch.dir"), folder);
        if (!Files.isDirectory(root)) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(path -> path.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }
}

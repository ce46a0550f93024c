// Stand-in for the maker's persistence layer: reads a data XML into a DataObject. Each child of the
// root element is a row: its tag names the table and its attributes the column values, e.g.
// <data><ADSProducts PRODUCT_ID="ADSProducts:PRODUCT_ID:0" PRODUCT_NAME="x"/></data>. A generated
// key column holds a pattern (any text that is not a number) instead of a key; the same pattern in
// another column refers to that key. The pattern's value in patternVsValue is used where given;
// otherwise the column gets a UniqueValueHolder that the insert fills, and, when createUVHRows is
// set, a UVHValues row (FILEID of the ConfFile entry for the file, TABLE_NAME, COLUMN_NAME,
// PATTERN, GENVALUES) records the generated value after the rows.
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class Xml2DoConverter {

    public static DataObject transform(URL url, boolean createUVHRows, Map patternVsValue) throws IOException, SAXException, DataAccessException {
        List<Element> elements = new ArrayList<>();
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    elements.add((Element) node);
                }
            }
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
        Map<String, UniqueValueHolder> holders = new LinkedHashMap<>();
        for (Element element : elements) {
            TableDefinition definition = MetaDataUtil.getTableDefinition(element.getTagName());
            for (ColumnDefinition column : definition == null ? new ArrayList<ColumnDefinition>() : definition.getColumnList()) {
                String value = element.getAttribute(column.getColumnName());
                if (column.isGenerated() && !value.isEmpty() && !value.matches("-?\\d+")) {
                    UniqueValueHolder holder = new UniqueValueHolder(element.getTagName(), column.getColumnName(), value);
                    if (patternVsValue != null && patternVsValue.get(value) != null) {
                        holder.setValue(patternVsValue.get(value));
                    }
                    holders.putIfAbsent(value, holder);
                }
            }
        }
        DataObject dataObject = new WritableDataObject();
        for (Element element : elements) {
            Row row = new Row(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                UniqueValueHolder holder = holders.get(attribute.getNodeValue());
                if (holder == null) {
                    row.set(attribute.getNodeName(), attribute.getNodeValue());
                } else {
                    row.set(attribute.getNodeName(), holder.getValue() != null ? holder.getValue() : holder);
                }
            }
            dataObject.addRow(row);
        }
        if (createUVHRows) {
            Long fileId = getFileId(url);
            for (UniqueValueHolder holder : holders.values()) {
                if (holder.getValue() == null) {
                    Row uvhRow = new Row("UVHValues");
                    uvhRow.set("FILEID", fileId);
                    uvhRow.set("TABLE_NAME", holder.getTableName());
                    uvhRow.set("COLUMN_NAME", holder.getColumnName());
                    uvhRow.set("PATTERN", holder.getPattern());
                    uvhRow.set("GENVALUES", holder);
                    dataObject.addRow(uvhRow);
                }
            }
        }
        return dataObject;
    }

    /** The FILEID of the ConfFile entry whose URL ends with the file's name, or null. */
    private static Long getFileId(URL url) throws DataAccessException {
        String path = url.getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Object fileId = DataAccess.get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), "*" + name, QueryConstants.LIKE))
                .getFirstValue("ConfFile", "FILEID");
        return fileId == null ? null : Long.valueOf(fileId.toString());
    }

    /** The generated values recorded for the ConfFile entry, by pattern. */
    public static Map getPatternVsValue(Long fileId) throws DataAccessException {
        Map<String, Object> values = new HashMap<>();
        DataObject dataObject = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL));
        for (Iterator<Row> it = dataObject.getRows("UVHValues"); it.hasNext();) {
            Row row = it.next();
            values.put((String) row.get("PATTERN"), row.get("GENVALUES"));
        }
        return values;
    }
}

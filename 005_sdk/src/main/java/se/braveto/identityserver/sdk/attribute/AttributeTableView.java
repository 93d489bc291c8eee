package se.braveto.identityserver.sdk.attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.braveto.identityserver.sdk.Nullable;

/**
 * An unmodifiable view on a list of attributes represented as a table, where all object have the same attributes as
 * columns.
 */
public class AttributeTableView
{
    private final List<MapAttributeValue> _attributeValues;

    public static AttributeTableView empty()
    {
        return new AttributeTableView(Collections.emptyList());
    }

    /**
     * Returns the given instance itself, which is possible because the view exposes no mutators.
     */
    @Deprecated(since = "5.0")
    public static AttributeTableView of(AttributeTableView tableView)
    {
        return tableView;
    }

    public static AttributeTableView of(List<Map<String, Object>> attributes)
    {
        // Each row map is wrapped into a MapAttributeValue, so rows are read through that wrapper
        // rather than the input maps.
        List<MapAttributeValue> attributeValues = new ArrayList<>(attributes.size());
        for (Map<String, ?> item : attributes)
        {
            attributeValues.add(MapAttributeValue.of(item));
        }

        return new AttributeTableView(attributeValues);
    }

    public static AttributeTableView ofAttributes(List<? extends Attributes> attributes)
    {
        return new AttributeTableView(
                attributes.stream().map(MapAttributeValue::of).collect(Collectors.toList()));
    }

    public static AttributeTableView of(Iterable<? extends Iterable<Attribute>> attributesList)
    {
        List<MapAttributeValue> attributeValues = new ArrayList<>();
        for (Iterable<Attribute> attributes : attributesList)
        {
            attributeValues.add(MapAttributeValue.of(attributes));
        }
        return new AttributeTableView(attributeValues);
    }

    private AttributeTableView(List<MapAttributeValue> attributeValues)
    {
        // The list is stored without copying; the factories build new lists, so no caller keeps a
        // reference to it.
        _attributeValues = attributeValues;
    }

    /**
     * Return all the cells of the row at the given index.
     *
     * @param rowIndex the index of the table to be retrieved
     * @return null if no such row exists, otherwise a map where the keys are the column names and the values the
     * cells in the row.
     */
    public @Nullable Map<String, ?> getRow(int rowIndex)
    {
        @Nullable MapAttributeValue attribute = getRowAsAttributeValue(rowIndex);
        if (attribute == null)
        {
            return null;
        }
        return attribute.getValue();
    }

    public @Nullable MapAttributeValue getRowAsAttributeValue(int rowIndex)
    {
        // Out-of-range indices, including negative ones, give null instead of throwing.
        if (0 <= rowIndex && rowIndex < _attributeValues.size())
        {
            return _attributeValues.get(rowIndex);
        }
        return null;
    }

    /**
     * @see #getRow(int)
     */
    public List<Map<String, ?>> getAllRows()
    {
        List<Map<String, ?>> result = new ArrayList<>(getRowCount());
        for (int i = 0; i < getRowCount(); i++)
        {
            // Rows are always in range here, so no null entries are added.
            result.add(getRow(i));
        }
        return result;
    }

    /**
     * Return the value of a single cell.
     *
     * @param rowIndex   the index of the row
     * @param columnName the column name of the cell to return
     * @return the value of the cell, or null
     */
    public @Nullable Object getCell(int rowIndex, String columnName)
    {
        @Nullable Map<String, ?> row = getRow(rowIndex);
        if (row == null)
        {
            return null;
        }
        // Null both for a missing column and for a column whose value is null.
        return row.get(columnName);
    }

    /**
     * Return all values of a specific column, in the order the rows are returned with.
     *
     * @param columnName the name of the column
     * @return the values in ascending order of the indices
     */
    public List<@Nullable ?> getColumnValues(String columnName)
    {
        List<Object> result = new ArrayList<>(getRowCount());
        for (int i = 0; i < getRowCount(); i++)
        {
            // Missing cells become null entries, so the result always has one entry per row.
            result.add(getCell(i, columnName));
        }
        return result;
    }

    /**
     * @return the number of rows
     */
    public int getRowCount()
    {
        return _attributeValues.size();
    }

    @Override
    public String toString()
    {
        return "AttributeTableView{_attributeValues=" + _attributeValues + "}";
    }
}

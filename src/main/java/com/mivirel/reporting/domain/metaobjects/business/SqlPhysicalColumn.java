/*
 * Describes one column of a physical SQL table as a JPA entity in orb_sql_physical_column, joined
 * to its MetaObject row by id with discriminator value 5. Each getter and setter pairs a short key
 * with the inherited getProperty and setProperty calls, so facts such as size, scale, SQL type,
 * key flags and aggregation live as entries in a property store rather than as fields here. The
 * owning table is the MetaObject parent, read back through getPhysicalTable. Getters cast whatever
 * is stored under their key, and isDbExpression is the only one that supplies its own default when
 * its entry is missing.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;

import java.util.List;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * SQL Physical Column meta object
 * Attributes<br />
 * <ul>
 * <li><b>tc</b>    target column; column in the physical table</li>
 * <li><b>ppk</b>   Boolean: column part of primary key in physical table?</li>
 * <li><b>uidx</b>    Boolean: column part of unique index?</li>
 * <li><b>nb</b>    Boolean: nullable</li>
 * <li><b>ai</b>    Boolean: auto increment</li>
 * <li><b>dbe</b>    Boolean: defined by a database expression</li>
 * <li><b>tct</b>  see {@link TargetColumnType}</li>
*  <li><b>prc</b>    precision</li>
*  <li><b>scale</b>  decimal digits</li>
 * </ul>
 */
@Entity
@Table(name = "orb_sql_physical_column")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "5")
public class SqlPhysicalColumn extends MetaObject implements IPhysicalColumn {
  private static final long serialVersionUID = 1L;
  /**
   * These are property keys: a getter and its setter share one constant, so changing a value
   * changes the entry both of them use. Two constants with the same value would make distinct
   * properties overwrite each other.
   */
  public static final String TARGET_COLUMN                  = "tc";
  /** target column type; new physical columns use {@link TargetColumnType#COLUMN} */
  public static final String TARGET_COLUMN_TYPE             = "tct";
  public static final String SIZE                           = "prc";
  public static final String DECIMAL_DIGITS                 = "scale";
  public static final String IS_PART_OF_PK                  = "ppk";
  public static final String IS_PART_OF_FK                  = "pfk";
  public static final String IS_PART_OF_UNIQE_INDEX         = "uidx";
  public static final String IS_NULLABLE                    = "nb";
  public static final String IS_AUTO_INCREMENT              = "ai";
  public static final String IS_SEARCHABLE                  = "sr";
  public static final String IS_SIGNED                      = "sg";
  public static final String IS_CASE_SENSITIVE              = "cs";
  public static final String SQL_TYPE                       = "sqlt";
  /** Only set if the physical column is defined by some DB expression */
  public static final String DB_EXPRESSION                  = "dbe";
  /** column alias */
  public static final String COLUMN_ALIAS                   = "al";
  /**
   * Sets the target column type to COLUMN first, then gives the name and description fresh
   * LocalizedString objects; the table constructor reuses these defaults through this().
   */
  public SqlPhysicalColumn() {
    setTargetColumnType(TargetColumnType.COLUMN);
    setName(new LocalizedString());
    setDescription(new LocalizedString());
  }
  /**
   *
   * @param table
   *            the physical table
   */
  public SqlPhysicalColumn(SqlPhysicalTable table) {
    // Runs the no-arg defaults first, so the column type and localized strings exist before the
    // parent link is set.
    this();
    setParent(table);
  }
  @Override
  public DataType getDataType() {
    // Uses a literal key rather than a constant; a value stored under "datatype" that is not a
    // DataType makes this cast throw ClassCastException.
    return (DataType) getProperty("datatype");
  }
  @Override
  public void setDataType(DataType dataType) {
    setProperty("datatype", dataType);
  }
  @Override
  public FieldType getFieldType() {
    return (FieldType) getProperty("ft");
  }
  @Override
  public void setFieldType(FieldType fieldType) {
    setProperty("ft", fieldType);
  }
  @Override
  public AggregationType getAggregationType() {
    return (AggregationType) getProperty("aggregation");
  }
  @Override
  public void setAggregationType(AggregationType aggType) {
    setProperty("aggregation", aggType);
  }
  /**
   * @return the aggregation list used with this physical column.
   */
  @SuppressWarnings("unchecked")
  @Override
  public List<AggregationType> getAggregationList() {
    // The cast is unchecked, so the elements are not verified here; a list holding other types
    // fails only later, when an element is read as AggregationType.
    return (List<AggregationType>) getProperty("aggr_list");
  }
  @Override
  public void setAggregationList(List<AggregationType> aggList) {
    // Stores the given list reference under "aggr_list" without copying or checking it.
    setProperty("aggr_list", aggList);
  }
  public String getTargetColumn() {
    return (String) getProperty(TARGET_COLUMN);
  }
  public void setTargetColumn(String targetColumn) {
    setProperty(TARGET_COLUMN, targetColumn);
  }
  public TargetColumnType getTargetColumnType() {
    return (TargetColumnType) getProperty(TARGET_COLUMN_TYPE);
  }
  public void setTargetColumnType(TargetColumnType targetColumnType) {
    setProperty(TARGET_COLUMN_TYPE, targetColumnType);
  }
  @Override
  public IPhysicalTable getPhysicalTable() {
    // Returns the parent set by the table constructor, cast to IPhysicalTable; a parent of any
    // other type makes this throw ClassCastException.
    return (IPhysicalTable) getParent();
  }
  /**
   * SIZE maps to the key prc, which the class comment lists as precision, while DECIMAL_DIGITS
   * maps to the key scale.
   */
  public Integer getSize() {
    return (Integer) getProperty(SIZE);
  }
  public void setSize(Integer size) {
    setProperty(SIZE, size);
  }
  public Integer getDecimalDigits() {
    return (Integer) getProperty(DECIMAL_DIGITS);
  }
  public void setDecimalDigits(Integer decimalDigits) {
    setProperty(DECIMAL_DIGITS, decimalDigits);
  }
  public String getSqlType() {
    return (String) getProperty(SQL_TYPE);
  }
  public void setSqlType(String sqlType) {
    setProperty(SQL_TYPE, sqlType);
  }
  /**
   * The Boolean flag getters return the stored object unchanged and give no default, unlike
   * isDbExpression. Unboxing a null result in a condition throws NullPointerException.
   */
  public Boolean getPartOfPK() {
    return (Boolean) getProperty(IS_PART_OF_PK);
  }
  public void setPartOfPK(Boolean partOfPK) {
    setProperty(IS_PART_OF_PK, partOfPK);
  }
  public Boolean getPartOfFK() {
    return (Boolean) getProperty(IS_PART_OF_FK);
  }
  public void setPartOfFK(Boolean partOfFK) {
    setProperty(IS_PART_OF_FK, partOfFK);
  }
  public Boolean getUnique() {
    return (Boolean) getProperty(IS_PART_OF_UNIQE_INDEX);
  }
  public void setUnique(Boolean unique) {
    setProperty(IS_PART_OF_UNIQE_INDEX, unique);
  }
  public Boolean getNullable() {
    return (Boolean) getProperty(IS_NULLABLE);
  }
  public void setNullable(Boolean nullable) {
    setProperty(IS_NULLABLE, nullable);
  }
  public Boolean getAutoIncrement() {
    return (Boolean) getProperty(IS_AUTO_INCREMENT);
  }
  public void setAutoIncrement(Boolean autoIncrement) {
    setProperty(IS_AUTO_INCREMENT, autoIncrement);
  }
  public Boolean getSearchable() {
    return (Boolean) getProperty(IS_SEARCHABLE);
  }
  public void setSearchable(Boolean searchable) {
    setProperty(IS_SEARCHABLE, searchable);
  }
  public Boolean getSigned() {
    return (Boolean) getProperty(IS_SIGNED);
  }
  public void setSigned(Boolean signed) {
    setProperty(IS_SIGNED, signed);
  }
  public Boolean getCaseSensitive() {
    return (Boolean) getProperty(IS_CASE_SENSITIVE);
  }
  public void setCaseSensitive(Boolean caseSensitive) {
    setProperty(IS_CASE_SENSITIVE, caseSensitive);
  }
  /** @return the DB expression flag, {@link Boolean#FALSE} if not set */
  public Boolean isDbExpression() {
    // Reads the entry twice. If the first read is null, the result is Boolean.FALSE; otherwise the
    // second read is cast. For example, a column with no dbe entry reports false, and one set to
    // TRUE reports true.
    return (Boolean) (getProperty(DB_EXPRESSION) != null ? getProperty(DB_EXPRESSION) : Boolean.FALSE);
  }
  public void setDbExpression(Boolean dbExpression) {
    // Passing null stores null, which isDbExpression then reports as false.
    setProperty(DB_EXPRESSION, dbExpression);
  }
}

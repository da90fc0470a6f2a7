/*
 * Lets a Vaadin item serve as a named-parameter source for SQL: each parameter name is looked up
 * as an item property. hasValue tests whether the property exists, getValue reads its value, and
 * getSqlType derives a JDBC type when none was registered. Equality and hashing follow the wrapped
 * item.
 */
package net.sf.dorvitia.rhinodin.spring.data;

import com.vaadin.data.Item;
import com.vaadin.data.Property;

import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;

/**
 * Vaadin {@link Item } as a {@link AbstractSqlParameterSource}.
 * So one can use an item as a parameter source for SQL queries.
 * @see  javax.sql.RowSet
 */
public class ItemSqlParameterSource extends AbstractSqlParameterSource {

  private final Item item;

  public ItemSqlParameterSource(Item item) {
    this.item = item;
  }

  @Override
  public boolean hasValue(String paramName) {
    return item.getItemProperty(paramName) != null;
  }

  @Override
  public Object getValue(String paramName) throws IllegalArgumentException {
    Property p = item.getItemProperty(paramName);
    // A missing property yields null, the same as a property holding null; only hasValue tells the
    // two apart.
    return p != null ? p.getValue() : null;
  }

  @Override
  public int getSqlType(String paramName) {
    // A type registered on the superclass wins; only TYPE_UNKNOWN goes on to derive one from the
    // property.
    int sqlType = super.getSqlType(paramName);
    if (sqlType != TYPE_UNKNOWN) {
      return sqlType;
    }
    Property p = item.getItemProperty(paramName);
    if (p == null) {
      return TYPE_UNKNOWN;
    }
    // When the property declares no type, the runtime class of its current value is mapped
    // instead.
    Class propType = p.getType() != null ? p.getType() : p.getValue().getClass();
    return StatementCreatorUtils.javaTypeToSqlParameterType(propType);
  }

  public Item getItem() {
    return item;
  }

  @Override
  public String toString() {
    return "ItemSqlParameterSource:" + item;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ItemSqlParameterSource)) {
      return false;
    }
    ItemSqlParameterSource that = (ItemSqlParameterSource) o;
    // Sources are equal exactly when their items are equal, matching hashCode below.
    return item.equals(that.item);
  }

  @Override
  public int hashCode() {
    return item.hashCode();
  }
}

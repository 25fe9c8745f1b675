package com.mivirel.reporting.metadata.query.impl;

import org.springframework.stereotype.Component;

/**
 * The "advanced" generator, which QueryResultService asks for when a query holds formulas (formula
 * selections, expressions in constraints, alternate sort orders, grouped conditions). The basic
 * generator already writes formulas in every part of a query, so this one writes the same SQL.
 */
@Component("advanced")
public class AdvancedSqlGenerator extends SqlGenerator {
}

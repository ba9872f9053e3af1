package com.dalbelix.workflow.lang

import com.dalbelix.generator.simple.ast.Expr

/**
 * Defines the entity types of the arguments of a functional predicate
 * (being inserted into a FactTable).
 * The types are used when the underlying fact table needs to generate
 * an intermediate entity or key.
 */
class KeySpace(val logiQLTypes: List[String], val values: List[Expr])

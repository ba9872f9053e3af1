// Replacement for the maker's LogiQL syntax tree (Clause), written from the project's calls: toString() is the clause's LogiQL text.
package com.dalbelix.generator.simple.ast;

public interface Clause {
}

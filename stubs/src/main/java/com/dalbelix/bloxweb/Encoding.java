// Replacement for the maker's web-client library (Encoding): how protobuf bodies travel over HTTP.
package com.dalbelix.bloxweb;

public enum Encoding { BINARY, JSON }

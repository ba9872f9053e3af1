// Replacement for the maker's net library (HttpMethod), written from the project's calls.
package com.dalbelix.net;

public enum HttpMethod { GET, POST, PUT, DELETE }

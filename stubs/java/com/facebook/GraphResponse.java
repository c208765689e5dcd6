// Stand-in for Facebook's SDK: the response that comes with a Graph request's result.
package com.facebook;

public class GraphResponse {
}

// Stand-in for the closed Newland SDK's N-series connection parameters.
package com.newland.mtypex.nseries;

public class NSConnV100ConnParams {
}

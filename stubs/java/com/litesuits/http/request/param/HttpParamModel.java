// Stands in for the lite-http library: marks a class whose fields are request or response data.
package com.litesuits.http.request.param;

import java.io.Serializable;

public interface HttpParamModel extends Serializable {
}

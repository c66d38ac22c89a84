// Stands in for com.talrinor.maframe.UIData (vendor framework, not public): the serializable state
// a wepay activity keeps for its fragments. The app uses it as a type only.
package com.talrinor.maframe;

import java.io.Serializable;

public class UIData implements Serializable {
    private static final long serialVersionUID = 1L;
}

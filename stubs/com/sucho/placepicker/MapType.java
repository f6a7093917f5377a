// Stand-in for PlacePicker 1.1.2 (com.sucho.placepicker, not served here): the map type the picker
// is asked to draw (no map is drawn here).
package com.sucho.placepicker;

public enum MapType {
    TERRAIN
}

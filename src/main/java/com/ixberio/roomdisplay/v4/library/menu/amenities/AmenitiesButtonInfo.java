/*
 * Describes the amenity buttons of the amenities screen. The outer class is an immutable holder of
 * four int identifiers and an enabled flag. The nested enum lists ten amenities. Through switch
 * statements it maps each one to its button view id, its item container id, a display label, a
 * category (equipment or service) and an on/off setting read from shared preferences.
 * AmenitiesClass walks the enum in declaration order to build the screen. AmenitiesMailInfo stores
 * a constant by its numeric value, so the values and the order of the constants must stay in step.
 */
package com.ixberio.roomdisplay.v4.library.menu.amenities;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class AmenitiesButtonInfo
{
    private final int _button;
    private final int _item;
    private final int _title;
    private final int _catagory;
    private final boolean _enabled;

    /**
     * Delegates with enabled set to true, so an entry built through this constructor reports
     * getEnabled() as true.
     */
    public AmenitiesButtonInfo(int button, int item, int title, int catagory)
    {
        this(button, item, title, catagory, true);
    }

    public AmenitiesButtonInfo(int button, int item, int title, int catagory, boolean enabled)
    {
        _button = button;
        _item = item;
        _title = title;
        _catagory = catagory;
        _enabled = enabled;
    }

    public int getButton()
    {
        return _button;
    }

    public int getItem()
    {
        return _item;
    }

    public int getTitle()
    {
        return _title;
    }

    public int getCatagory()
    {
        return _catagory;
    }

    public boolean getEnabled()
    {
        return _enabled;
    }

    /**
     * Each constant's value equals its declaration position, 0 to 9. AmenitiesMailInfo writes
     * getValue() to a parcel and reads it back by indexing values(), so a new constant must be
     * appended with the next value, not inserted between others.
     */
    public enum AmenitiesButtons
    {
        PROJECTOR(0),
        PHONE(1),
        SCREEN(2),
        WHITEBOARD(3),
        WIFI(4),
        AC(5),
        PRINTER(6),
        ORDER(7),
        COFFEE(8),
        VIDEO_CONFERENCE(9);

        /**
         * Category codes returned by getType(). They hold the same numbers as
         * AmenitiesClass.EQUIPMENT and SERVICE, and AmenitiesMailInfo compares getType() against
         * those, so the two pairs must keep matching.
         */
        public static final int EQUIPMENT = 1;
        public static final int SERVICE = 2;

        private int value;

        AmenitiesButtons(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Maps the constant to its clickable view id, numbered in declaration order: PROJECTOR is
         * button_1 and VIDEO_CONFERENCE is button_10. Every constant has a case, so the -1 default
         * is only reached by a constant added without one.
         */
        public int getButtonId()
        {
            switch (this)
            {
                case PROJECTOR:
                {
                    return R.id.v4_amenities_button_1;
                }
                case PHONE:
                {
                    return R.id.v4_amenities_button_2;
                }
                case SCREEN:
                {
                    return R.id.v4_amenities_button_3;
                }
                case WHITEBOARD:
                {
                    return R.id.v4_amenities_button_4;
                }
                case WIFI:
                {
                    return R.id.v4_amenities_button_5;
                }
                case AC:
                {
                    return R.id.v4_amenities_button_6;
                }
                case PRINTER:
                {
                    return R.id.v4_amenities_button_7;
                }
                case ORDER:
                {
                    return R.id.v4_amenities_button_8;
                }
                case COFFEE:
                {
                    return R.id.v4_amenities_button_9;
                }
                case VIDEO_CONFERENCE:
                {
                    return R.id.v4_amenities_button_10;
                }
                default:
                {
                    return -1;
                }
            }
        }

        /**
         * Returns the id of the container around the button. AmenitiesClass shows or collapses
         * this container and may move it to another parent, casting it to LinearLayout, so the
         * layout must declare it as one.
         */
        public int getItemId()
        {
            switch (this)
            {
                case PROJECTOR:
                {
                    return R.id.v4_amenities_item_1;
                }
                case PHONE:
                {
                    return R.id.v4_amenities_item_2;
                }
                case SCREEN:
                {
                    return R.id.v4_amenities_item_3;
                }
                case WHITEBOARD:
                {
                    return R.id.v4_amenities_item_4;
                }
                case WIFI:
                {
                    return R.id.v4_amenities_item_5;
                }
                case AC:
                {
                    return R.id.v4_amenities_item_6;
                }
                case PRINTER:
                {
                    return R.id.v4_amenities_item_7;
                }
                case ORDER:
                {
                    return R.id.v4_amenities_item_8;
                }
                case COFFEE:
                {
                    return R.id.v4_amenities_item_9;
                }
                case VIDEO_CONFERENCE:
                {
                    return R.id.v4_amenities_item_10;
                }
                default:
                {
                    return -1;
                }
            }
        }

        /**
         * Gives the human-readable label used in the mail body, for example "TV/Monitor" for
         * SCREEN and "Climate" for AC. Because it overrides the default enum text, code that needs
         * the constant's identifier should use name() instead.
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case PROJECTOR:
                {
                    return "Projector";
                }
                case PHONE:
                {
                    return "Conference phone";
                }
                case SCREEN:
                {
                    return "TV/Monitor";
                }
                case WHITEBOARD:
                {
                    return "Whiteboard";
                }
                case WIFI:
                {
                    return "Wifi";
                }
                case AC:
                {
                    return "Climate";
                }
                case PRINTER:
                {
                    return "Printer";
                }
                case ORDER:
                {
                    return "Order";
                }
                case COFFEE:
                {
                    return "Coffee";
                }
                case VIDEO_CONFERENCE:
                {
                    return "Video Conference";
                }
                default:
                {
                    return "Unknown";
                }
            }
        }

        /**
         * Turns getType() into a label; a type of -1 falls to the default and yields an empty
         * string.
         */
        public String getTypeString()
        {
            switch (getType())
            {
                case EQUIPMENT:
                {
                    return "Equipment";
                }
                case SERVICE:
                {
                    return "Service";
                }
                default:
                {
                    return "";
                }
            }
        }

        /**
         * PROJECTOR through PRINTER are equipment, ORDER and COFFEE are services, and
         * VIDEO_CONFERENCE is equipment through its own case. The result decides which receiver
         * setting governs the button and which screen section it counts toward.
         */
        public int getType()
        {
            switch (this)
            {
                case PROJECTOR:
                case PHONE:
                case SCREEN:
                case WHITEBOARD:
                case WIFI:
                case AC:
                case PRINTER:
                {
                    return EQUIPMENT;
                }
                case ORDER:
                case COFFEE:
                {
                    return SERVICE;
                }
                case VIDEO_CONFERENCE:
                {
                    return EQUIPMENT;
                }
                default:
                {
                    return -1;
                }
            }
        }

        /**
         * Reads whether the amenity is switched on, using a preference key whose name comes from a
         * string resource. A missing key gives false, so an amenity stays hidden until it is
         * configured. Equipment and service keys are numbered separately: VIDEO_CONFERENCE uses
         * equipment_button_8, while ORDER and COFFEE use service_button_1 and service_button_2.
         */
        public boolean getEnabled(SharedPreferences prefs, Activity context)
        {
            switch (this)
            {
                case PROJECTOR:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_1), false);
                }
                case PHONE:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_2), false);
                }
                case SCREEN:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_3), false);
                }
                case WHITEBOARD:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString( R.string.config_v5_amenities_equipment_button_4), false);
                }
                case WIFI:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_5), false);
                }
                case AC:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_6), false);
                }
                case PRINTER:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_7), false);
                }
                case ORDER:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_service_button_1), false);
                }
                case COFFEE:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_service_button_2), false);
                }
                case VIDEO_CONFERENCE:
                {
                    return PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v5_amenities_equipment_button_8), false);
                }
                default:
                {
                    return false;
                }
            }
        }
    }
}

/*
 * Builds the room-booking list screen and narrows the inherited room list to the filters the user
 * picks. Amenity icons toggle flags in _filters, a horizontal tag strip toggles entries in
 * _clickedTags, and a seek bar sets a minimum seat count. Each change calls handleFilter, which
 * rebuilds _dynamicRooms from _staticRooms and shows the first page. onCreateView wires views and
 * listeners; onActivityCreated must then create _filters, _clickedTags and the seating label
 * before any filter event arrives, and onPause clears the amenity and seat filters again.
 */
package com.ixberio.roomdisplay.v6.library.view;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.room.RoomClass;
import com.ixberio.roomdisplay.v5.library.view.BookOtherRoomsFragment;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.util.RD6RecyclerViewAdapter;
import com.ixberio.roomdisplay.v6.library.util.RecyclerItemClickListener;
import com.ixberio.roomdisplay.v6.library.util.TagRow;

import java.util.ArrayList;

/**
 * Handles clicks for the eight amenity icons itself; the seat and tag icons get their own
 * listeners in onCreateView.
 */
public class RD6LBookOtherRoomsFragment extends BookOtherRoomsFragment implements View.OnClickListener {

    /**
     * Label prefix for the seat read-out, loaded in onActivityCreated and joined as "prefix
     * progress/max".
     */
    private String seating;
    private SeekBar seekBar;
    private TextView _rd6_seekbarvalue_textview;
    protected boolean bOnlyAvailableRooms;

    private RecyclerView _recyclerView;
    private RD6RecyclerViewAdapter _rd6Adapter;
    private RecyclerView.LayoutManager _layoutManager;

    private ArrayList<TagRow> _rd6TagRows;

    /**
     * One slot per amenity icon, 1 meaning the filter is on and 0 meaning off, compared index by
     * index with a room's amenities array.
     */
    private int[] _filters;

    protected ImageView _projectorBtn;
    protected ImageView _phoneBtn;
    protected ImageView _tvBtn;
    protected ImageView _whiteboradBtn;
    protected ImageView _wifiBtn;
    protected ImageView _acBtn;
    protected ImageView _printerBtn;
    protected ImageView _videoconfBtn;
    protected ImageView _seatBtn;
    protected ImageView _tagBtn;

    /**
     * Last progress reported by the seek bar, kept so the label can be rebuilt when the seat panel
     * is reopened.
     */
    private int _seekBarProgress;

    /**
     * Minimum seat count a room needs to pass handleFilter; 0 turns the seat filter off.
     */
    protected int numberOfFilteredSeats;
    protected ArrayList<String> _clickedTags;
    /**
     * True while at least one tag is selected; handleFilter skips tag filtering when false.
     */
    protected boolean _isFilteringTags;

    private ArrayList<String> tags;

    /**
     * Six seat-count layouts on one page, picked by room index in addNumberOfSeats.
     */
    protected int[] _seatIds = {R.id.v6_seat_1, R.id.v6_seat_2, R.id.v6_seat_3, R.id.v6_seat_4, R.id.v6_seat_5, R.id.v6_seat_6};

    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle bundle) {

        _mainGoGet = (GoGetActivity)getActivity();

        //Set View to Roomlist
        _view = inflater.inflate(R.layout.bookable_rooms, parent, false);
        _recyclerView = (RecyclerView) _view.findViewById(R.id.rd6_tag_list);
        _rd6_seekbarvalue_textview = (TextView) _view.findViewById(R.id.rd6_seekbarvalue_textview);


        setupButtons();

        //Set The Seekbar
        seekBar = (SeekBar) _view.findViewById(R.id.rd6_seats_seekbar);
        seekBar.setThumb(getResources().getDrawable(R.drawable.v6_circle_white_32x32));
        seekBar.setProgress(0);

        //All the Tag Rows
        tags = _mainGoGet.getRoomHelper().getRoomTags();

        _rd6TagRows = new ArrayList<TagRow>();
        for(int i =0; i<tags.size(); i++) {
            _rd6TagRows.add(new TagRow(tags.get(i)));
        }
        _rd6Adapter = new RD6RecyclerViewAdapter(_rd6TagRows);
        // Orientation 0 is the horizontal one, so the tags scroll sideways in one row.
        _layoutManager = new LinearLayoutManager(getActivity(), 0,false);
        _recyclerView.setHasFixedSize(true);
        _recyclerView.setLayoutManager(_layoutManager);
        _recyclerView.setAdapter(_rd6Adapter);
        _recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), _recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                // A tap on a tag toggles it: removed if already selected, added otherwise, then
                // the list is refiltered.
                _isFilteringTags = true;
                TagRow tempRow = _rd6TagRows.get(position);
                if (checkForTags(tempRow.getTag())) {
                    removeTag(tempRow.getTag());
                } else {
                    addFilteredTag(tempRow.getTag());
                }
                // With no tag left selected, tag filtering is switched off so rooms of every tag
                // pass again.
                if (getFilteredTags().size() == 0) {
                    _isFilteringTags = false;
                }

                handleFilter(_staticRooms, getFilteredTags());
            }

            @Override public void onLongItemClick(View view, int position) {
            }
        }));

        _tagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without any room tags there is nothing to show, so the button does nothing.
                if (tags.size() != 0) {
                    if(_recyclerView.getVisibility() == View.GONE){
                        _recyclerView.setVisibility(View.VISIBLE);
                        _tagBtn.setImageAlpha(255);
                    }else {
                        _recyclerView.setVisibility(View.GONE);
                        _tagBtn.setImageAlpha(50);
                    }
                    //Hide the seekbar
                    if (seekBar.getVisibility() != View.GONE) {
                        seekBar.setVisibility(View.GONE);
                        _rd6_seekbarvalue_textview.setVisibility(View.GONE);
                    }
                }
            }
        });

        _seatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(seekBar.getVisibility() == View.GONE){
                    seekBar.setVisibility(View.VISIBLE);
                    _rd6_seekbarvalue_textview.setText(seating + " " + _seekBarProgress + "/" + seekBar.getMax());
                    _seatBtn.setImageAlpha(255);
                    _rd6_seekbarvalue_textview.setVisibility(View.VISIBLE);
                    //Hide the tag row!
                    if (_recyclerView.getVisibility() != View.GONE) {
                        _recyclerView.setVisibility(View.GONE);
                    }

                }else {
                    seekBar.setVisibility(View.GONE);
                    _rd6_seekbarvalue_textview.setVisibility(View.INVISIBLE);
                    setNumberOfFilteredSeats(0);
                    handleFilter(_staticRooms, getFilteredTags());
                    _seatBtn.setImageAlpha(50);
                    seekBar.setProgress(0);
                }

            }
        });


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only the label follows the drag; the list is refiltered once the finger lifts,
                // in onStopTrackingTouch.
                _seekBarProgress = progress;
                _rd6_seekbarvalue_textview.setText(seating + " " + seekBar.getProgress() + "/" + seekBar.getMax());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                _rd6_seekbarvalue_textview.setText(seating + " " + _seekBarProgress + "/" + seekBar.getMax());
                setNumberOfFilteredSeats(seekBar.getProgress());
                handleFilter(_staticRooms, getFilteredTags());
            }

        });

        return _view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Eight slots, one per amenity icon, all off at start.
        _filters = new int[] {0,0,0,0,0,0,0,0};

        seating = _mainGoGet.getString(com.ixberio.v4.library.R.string.v6_seating_seekbar);

        // Created here rather than in onCreateView; tag clicks and handleFilter read it, so it
        // must exist before any user input.
        _clickedTags = new ArrayList<String>();
    }

    @Override
    public void onPause(){
        Log.e("DEBUG", "resetting filters onPause of RD6LBookOtherRoomsFragment");
        // Amenity and seat filters are cleared when the screen pauses; selected tags in
        // _clickedTags are kept as they are.
        _filters = new int[] {0,0,0,0,0,0,0,0};
        numberOfFilteredSeats =0;

        // Re-running setupButtons dims every icon to alpha 50 so the icons match the cleared
        // filters.
        setupButtons();
        handleFilter(_staticRooms, getFilteredTags());


        super.onPause();
    }

    /**
     * Looks up every filter icon in _view and sets it to the dimmed alpha 50; _view must already
     * be inflated.
     */
    protected void setupButtons(){
        // setup filter buttons
        _projectorBtn = (ImageView)_view.findViewById(R.id.v6_filter_projector);
        _projectorBtn.setOnClickListener(this);
        _projectorBtn.setImageAlpha(50);

        _phoneBtn = (ImageView)_view.findViewById(R.id.v6_filter_phone);
        _phoneBtn.setOnClickListener(this);
        _phoneBtn.setImageAlpha(50);

        _tvBtn = (ImageView)_view.findViewById(R.id.v6_filter_tv);
        _tvBtn.setOnClickListener(this);
        _tvBtn.setImageAlpha(50);

        _whiteboradBtn = (ImageView)_view.findViewById(R.id.v6_filter_whiteboard);
        _whiteboradBtn.setOnClickListener(this);
        _whiteboradBtn.setImageAlpha(50);

        _wifiBtn = (ImageView)_view.findViewById(R.id.v6_filter_wifi);
        _wifiBtn.setOnClickListener(this);
        _wifiBtn.setImageAlpha(50);

        _acBtn = (ImageView)_view.findViewById(R.id.v6_filter_ac);
        _acBtn.setOnClickListener(this);
        _acBtn.setImageAlpha(50);

        _printerBtn = (ImageView)_view.findViewById(R.id.v6_filter_printer);
        _printerBtn.setOnClickListener(this);
        _printerBtn.setImageAlpha(50);

        _videoconfBtn = (ImageView)_view.findViewById(R.id.v6_filter_video_conferencing);
        _videoconfBtn.setOnClickListener(this);
        _videoconfBtn.setImageAlpha(50);

        _seatBtn = (ImageView)_view.findViewById(R.id.v6_filter_seats);
        _seatBtn.setImageAlpha(50);

        _tagBtn = (ImageView)_view.findViewById(R.id.v6_filter_tags);
        _tagBtn.setImageAlpha(50);



    }

    /**
     * Flips the filter bound to the tapped icon, stores it in its _filters slot, updates the
     * icon's alpha, then refilters.
     */
    public void onClick(View v) {
        int vId = v.getId();

        if(vId == R.id.v6_filter_projector){
            _projector = toogleButtonInt(_projector);
            _filters[0] = _projector;
            toogleAlpha(_projector, _projectorBtn);

        }
        else if(vId == R.id.v6_filter_phone){
            _phone = toogleButtonInt(_phone);
            _filters[1] = _phone;
            toogleAlpha(_phone, _phoneBtn);

        }else if(vId == R.id.v6_filter_tv){
            _tv = toogleButtonInt(_tv);
            _filters[2] = _tv;
            toogleAlpha(_tv, _tvBtn);

        }else if(vId == R.id.v6_filter_whiteboard){
            _whiteboard = toogleButtonInt(_whiteboard);
            _filters[3] = _whiteboard;
            toogleAlpha(_whiteboard, _whiteboradBtn);

        }else if(vId == R.id.v6_filter_wifi){
            _wifi = toogleButtonInt(_wifi);
            _filters[4] = _wifi;
            toogleAlpha(_wifi, _wifiBtn);

        }else if(vId == R.id.v6_filter_ac){
            _AC = toogleButtonInt(_AC);
            _filters[5] = _AC;
            toogleAlpha(_AC, _acBtn);

        }else if(vId == R.id.v6_filter_printer){
            _printer = toogleButtonInt(_printer);
            _filters[6] = _printer;
            toogleAlpha(_printer, _printerBtn);

        }else if(vId == R.id.v6_filter_video_conferencing){
            _videoconferance = toogleButtonInt(_videoconferance);
            _filters[7] = _videoconferance;
            toogleAlpha(_videoconferance, _videoconfBtn);

        }else if(vId == R.id.v6_filter_tags){
            _tags = toogleButtonInt(_tags);
            _filters[8] = _tags;
            toogleAlpha(_tags, _tagBtn);

        }else if(vId == R.id.v6_filter_seats){
            _seats = toogleButtonInt(_seats);
            _filters[9] = _seats;
            toogleAlpha(_seats, _seatBtn);
        }

        handleFilter(_staticRooms, getFilteredTags());
    }

    /**
     * Runs the filters in a fixed order on a fresh _dynamicRooms: amenities (or a copy of all
     * rooms if none is on), then tags, then minimum seats, then tags again, and finally shows page
     * 0.
     */
    protected void handleFilter(ArrayList<RoomClass> _staticRooms, ArrayList<String> filteredTags){

        // recreate dynamic rooms list
        _dynamicRooms.clear();

        // reset pager
        _currentPage = 0;

        if (isNoFilter()) {
            _dynamicRooms = (ArrayList<RoomClass>)_staticRooms.clone();
        } else {

            for (RoomClass rc : _staticRooms) {
                if (isMatch(rc.getAmenities())) {
                    _dynamicRooms.add(rc);
                }
            }
        }

        if (_isFilteringTags) {
            filterAfterTags(_dynamicRooms, filteredTags);
        }

        // A room passes when its seats are at least the limit; with a limit of 4, rooms with 4 or
        // 6 seats stay and a room with 2 is dropped.
        if (getNumberOfFilteredSeats() > 0) {
            ArrayList<RoomClass> smallerList = new ArrayList<RoomClass>();
            for (RoomClass rc: _dynamicRooms) {
                if (rc.getSeats() >= getNumberOfFilteredSeats() && getNumberOfFilteredSeats() > 0) {
                    smallerList.add(rc);
                }
            }
            _dynamicRooms = (ArrayList<RoomClass>)smallerList.clone();
        }

        //Filter it again after if tags were clicked!!
        if (_isFilteringTags) {
            filterAfterTags(_dynamicRooms, filteredTags);
        }

        showPage(_currentPage);
    }

    /**
     * True only when no slot in _filters holds 1, i.e. no amenity filter is on.
     */
    private boolean isNoFilter(){
        for(int i : _filters){
            if(i == 1)
                return false;
        }
        return true;
    }

    /**
     * Every switched-on filter must find a 1 in the same amenity slot, and at least one filter
     * must be on. Filters 1,0,1 against amenities 1,1,1 match; against 1,1,0 the third slot
     * returns false. rcAmenities needs at least as many entries as _filters.
     */
    private boolean isMatch(int rcAmenities[]){
        boolean match = false;

        for(int i = 0; i < _filters.length; i++){
            // if matching
            if(_filters[i] == 1 && rcAmenities[i] == 1){
                match = true;
            }
            else if(_filters[i] == 0){
                // do nothing: this presumes it's a match
                // example: 0 0 1 0 == 0 0 1 1
            }
            else {
                // mismatch: break out now
                return false;
            }
        }

        return match;
    }

    /**
     * Toggle ImageView alphas in filter option item.
     *
     * @param value items value of light.
     * @param imgView the ImageView that we ant change alphas.
     */
    private void toogleAlpha(int value, ImageView imgView){
        if( value == 0)
            imgView.setImageAlpha(50);
        else
            imgView.setImageAlpha(255);
    }

    private int toogleButtonInt(int value) {
        // Flips a filter state: 0 or 2 become 1 (on), and 1 becomes 0 (off).
        return (value == 0 || value  == 2)? 1 : 0;
    }

    /**
     * Colours the first child of the page's button layout, whose id comes from _buttons[page].
     */
    public void paintEventRed(int page) {
        LinearLayout ll = (LinearLayout)_view.findViewById(_buttons[page]);
        View v = ll.getChildAt(0);
        v.setBackgroundResource(R.color.v6_calendar_red_300);
    }

    public void paintEventGreen(int page) {

        LinearLayout ll = (LinearLayout)_view.findViewById(_buttons[page]);
        View v = ll.getChildAt(0);
        v.setBackgroundResource(R.color.v6_calendar_green_ggone);

    }

    /**
     * Plain accessor for bOnlyAvailableRooms; nothing in this class reads the flag itself.
     */
    public boolean onlyAvailableRooms(){
        return bOnlyAvailableRooms;
    }
    public void setOnlyAvailableRooms(boolean onlyAvailableRooms){
        bOnlyAvailableRooms = onlyAvailableRooms;
    }

    @Override
    public void addNumberOfSeats(int i){

        try {
            //Seat layout for room (i)
            LinearLayout gridLayout = (LinearLayout)_view.findViewById(getSeatIds()[i % getRoomCount()]);
            if (_dynamicRooms.get(i).getSeats() > 0) {
                ((TextView) gridLayout.getChildAt(1)).setText(String.valueOf(_dynamicRooms.get(i).getSeats()));
        } else if (_dynamicRooms.get(i).getSeats() == 0 || ((TextView) gridLayout.getChildAt(1)).getText() == "") {
                // A room with no seats hides its seat layout but keeps its space in the row.
                gridLayout.setVisibility(View.INVISIBLE);
            }

        }catch ( NullPointerException e ) {
            // A missing view or room surfaces as an IllegalArgumentException instead of the
            // NullPointerException.
            throw new IllegalArgumentException("RD&BookOtherRoomsFragment, addNumberOfSeats() crash!");
        }
    }

    protected int[] getSeatIds(){
        return _seatIds;
    }

    protected int getNumberOfFilteredSeats(){
        return numberOfFilteredSeats;
    }

    protected void setNumberOfFilteredSeats(int numberOfFilteredSeats){
        this.numberOfFilteredSeats = numberOfFilteredSeats;
    }

    @Override
    protected void filterAfterTags(ArrayList<RoomClass> _dynamicRooms, ArrayList<String> filteredTags) {

        // Works in place on the given list, so the caller's _dynamicRooms object is changed; the
        // copy lets it be cleared and refilled.
        ArrayList<RoomClass> listCopy = (ArrayList<RoomClass>)_dynamicRooms.clone();
        _dynamicRooms.clear();

        //If the filter has the correct tags add the room
        if (filteredTags != null) {
            // A room is kept when its tag equals any selected tag; since _clickedTags holds no
            // duplicates, each room is added at most once. A null tag list leaves the result
            // empty.
            for (int i = 0; i < listCopy.size(); i++) {
                for (int j = 0; j < filteredTags.size(); j++) {
                    if (filteredTags.get(j).equals(listCopy.get(i).getTag())) {
                        _dynamicRooms.add(listCopy.get(i));
                    }
                }
            }
        }

    }


    protected void removeTag(String tag) {
        for (int i = 0; i < _clickedTags.size(); i++) {
            if (_clickedTags.get(i).equals(tag)) {
                _clickedTags.remove(i);
                // Setting i to the size ends the loop after the first match is removed.
                i = _clickedTags.size();
            }
        }
    }

    //Add a tag that is filtered
    protected void addFilteredTag(String tag) {
        boolean isInList = false;
        for (int i = 0; i < _clickedTags.size(); i++) {
            if (_clickedTags.get(i).equals(tag)) {
                isInList = true;
            }
        }
        // Only new tags are appended, so _clickedTags never holds a tag twice.
        if (!isInList) {
            _clickedTags.add(tag);
        }
    }

    /**
     * Linear scan, true when the tag is currently selected.
     */
    protected boolean checkForTags(String tag) {
        boolean isInList = false;
        for (int i = 0; i < _clickedTags.size(); i++) {
            if (_clickedTags.get(i).equals(tag)) {
                isInList = true;
            }
        }

        return isInList;
    }

    /**
     * Returns the live list, not a copy, so callers see later tag clicks.
     */
    protected ArrayList<String> getFilteredTags() {
        return _clickedTags;
    }

}

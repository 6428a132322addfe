/*
 * Builds its layout in code and keeps two parallel lists: cities holds the IStarCity objects, and
 * listAdapter holds their names at the same positions. showCities refills both together, either
 * from the saved history or from a search answer. search runs WeatherApi.searchCity through
 * AsyncRequest with this activity as the callback. Tapping a row returns that city's id, and
 * locate returns the last known fix as a Location.
 */
package com.veltetro.istar.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.model.IStarCityLst;
import com.veltetro.istar.model.Location;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.service.IStartService;
import com.veltetro.istar.service.task.AsyncRequest;
import com.veltetro.istar.service.task.BackgroundTask;
import com.veltetro.istar.util.JsonMapper;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.util.PreferenceStore;
import com.veltetro.istar.weather.RequestParams;
import com.veltetro.istar.weather.WeatherApi;
import com.veltetro.zaerrstrear.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the weather's city: by search (the history while the field is empty) or by location.
 * A picked city returns "cityId"; 定位 returns "location" true with "locationInfo".
 */
public class SearchLocationActivity extends Activity implements ConfigCallback {
    private static final int REQUEST_SEARCH = 1;

    private EditText keywordInput;
    private ArrayAdapter<String> listAdapter;
    /**
     * Must stay in step with listAdapter, since a tapped row's position indexes into this list.
     */
    private final List<IStarCity> cities = new ArrayList<IStarCity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);

        LinearLayout searchRow = new LinearLayout(this);
        keywordInput = new EditText(this);
        keywordInput.setHint("输入城市名或拼音");
        keywordInput.setSingleLine();
        // Zero width with weight 1 lets the field take whatever space the button leaves in the
        // row.
        searchRow.addView(keywordInput, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button searchButton = new Button(this);
        searchButton.setText("搜索");
        searchRow.addView(searchButton);
        page.addView(searchRow);

        Button locateButton = new Button(this);
        locateButton.setText("定位");
        page.addView(locateButton);

        ListView list = new ListView(this);
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(listAdapter);
        // Zero height with weight 1 makes the list fill the page below the buttons.
        page.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locate();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position is the row index, which matches cities because showCities adds to both
                // lists in the same order.
                data.putExtra("cityId", cities.get(position).getCityID());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field brings the history back; typing never searches, only the
                // button does.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    showHistory();
                }
            }
        });
        // The page opens showing the history.
        showHistory();
    }

    private void showHistory() {
        // A null from the store shows an empty list.
        IStarCityLst history = (IStarCityLst) PreferenceStore.getObject(this, "cities");
        showCities(history == null ? null : history.getCitys());
    }

    private void showCities(List<IStarCity> found) {
        // Both lists are cleared first, so a null or empty found leaves the list empty.
        cities.clear();
        listAdapter.clear();
        if (found != null) {
            for (IStarCity city : found) {
                cities.add(city);
                listAdapter.add(city.getName());
            }
        }
    }

    private void search() {
        final String keyword = keywordInput.getText().toString().trim();
        // A blank keyword shows a prompt and sends no request.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, "请输入城市名称", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each tap starts a new request; with AsyncTask's default serial executor, answers arrive
        // in the order the requests were started, and the last answer shown wins.
        new AsyncRequest(new BackgroundTask() {
            @Override
            public Object doInBackground() {
                return WeatherApi.searchCity(keyword);
            }
        }, this, REQUEST_SEARCH).execute(new RequestParams[0]);
    }

    @Override
    public void onServiceResult(int state, int stateCode, int requestCode, Object data, String tag) {
        // The start state (1) and answers that arrive after finish are ignored.
        if (state != 3 || isFinishing()) {
            return;
        }
        // A failed request keeps the current list and shows a connection toast.
        if (stateCode != 200) {
            Toast.makeText(this, R.string.connect_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        IStarCityLst found = null;
        try {
            // An IOException from JsonMapper on a bad answer leaves found null.
            found = new JsonMapper<IStarCityLst>(IStarCityLst.class).parse(String.valueOf(data));
        } catch (IOException e) {
            Logger.debug("SearchLocationActivity", "search--->bad answer " + e.getMessage());
        }
        // An answer without cities shows a not-found toast and still clears the list below.
        if (found == null || found.getCitys() == null || found.getCitys().isEmpty()) {
            Toast.makeText(this, "没有找到该城市", Toast.LENGTH_SHORT).show();
        }
        showCities(found == null ? null : found.getCitys());
    }

    private void locate() {
        // Uses the same GPS-then-network last known fix as the service; no new fix is requested.
        android.location.Location fix = IStartService.lastKnownFix(this);
        if (fix == null) {
            Toast.makeText(this, R.string.location_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        Location info = new Location();
        // The coordinates are stored as decimal strings, so 39.9 becomes "39.9".
        info.setLatitude(String.valueOf(fix.getLatitude()));
        info.setLongitude(String.valueOf(fix.getLongitude()));
        info.setCoordType("wgs84");
        Intent data = new Intent();
        data.putExtra("location", true);
        // putExtra accepts this object only because Location is Serializable or Parcelable.
        data.putExtra("locationInfo", info);
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Hosts the solver screen: it reads coefficients a, b and c from three inputs, computes the
 * discriminant, roots and vertex, and shows each step as a MathView formula in one of two lists
 * inside the solution view. Two result views share the result area: containerA holds the formula
 * lists and containerB holds a graph view, and loadLayout swaps between them by mode. The
 * coefficients live in static fields, are reset to NaN when any input fails to parse, and the
 * graph is invalidated after a successful calculation. A back flag makes the back key reload the
 * home content after a fragment has replaced it. Drawer and menu items route to HLib helpers,
 * sharing, the other-apps fragment and an in-app purchase.
 */
package com.quarebex.quadraticequationsolver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.github.kexanie.library.MathView;

public class Main extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Host view from the activity layout; loadHome inflates the home content into it and
     * changeFragment clears it before a fragment replaces it.
     */
    LinearLayout container;
    HLib mLib = new HLib();
    /**
     * True while a fragment replaces the home content; onBackPressed then reloads home instead of
     * finishing.
     */
    boolean back=false;
    /**
     * containerA is the inflated solution view with the two formula lists, and containerB wraps
     * the graph; only one of them sits in the result area at a time.
     */
    LinearLayout containerA, containerB;
    int mode=0; // 0: solve, 1: graph
    /**
     * Static, so the values are shared by every instance of the class; NaN means no valid equation
     * has been entered yet or the last input failed to parse.
     */
    static double a=Double.NaN, b=Double.NaN, c =Double.NaN;
    Graph graph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Runs before mLib.setup, so the stored pro flag and price are already in HLib's static
        // state when setup is called.
        load();

        container =  findViewById(R.id.container);

         // Built once per activity; loadHome only refills it with a new graph, so it survives
         // returns to the home screen.
         containerB=new LinearLayout(this);
        containerB.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerB.setOrientation(LinearLayout.VERTICAL);

        mLib.setup(this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Wires the inflated home layout; every later return to home repeats this and rebuilds the
        // solution view and graph.
        loadHome();

    }

    void loadHome()
    {
        // Clears the flag because the home content is about to be back in place.
        back=false;
        container.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null) {
            inflater.inflate(R.layout.content, container, true);
            // Passing the result view as parent while not attaching it lets the layout's
            // parameters resolve; the view is attached at the end of this method, so any earlier
            // formulas are gone.
            containerA = (LinearLayout) inflater.inflate(R.layout.solution, findViewById(R.id.result), false);
        }
        findViewById(R.id.calculateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calculate();

            }
        });
        findViewById(R.id.calculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode=0;
                loadLayout();
            }
        });
        findViewById(R.id.graph).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode=1;
                loadLayout();
            }
        });
        // A new graph is created on every return home and replaces the old one in containerB; it
        // is 300 pixels tall and fills the width.
        graph= new Graph(this);
        graph.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 300));
        containerB.removeAllViews();
        containerB.addView(graph);
        ((LinearLayout)findViewById(R.id.result)).addView(containerA);

    }
    @Override
    public void onStart() {
        super.onStart();
        if(container==null)
        container=  findViewById(R.id.container);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mLib.onDestroy();
    }

    @Override
    public  void  onPause()
    {
        super.onPause();
        mLib.onPause();
    }
    @Override public void onResume() {
        super.onResume();
        mLib.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLib.onActivityResult(requestCode,resultCode,data);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer =   findViewById(R.id.drawer_layout);
        // An open drawer takes priority, then a fragment screen, and only on the home screen does
        // the activity handle back normally.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if(back==true)
        {
            loadHome();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.upgrade_to_pro) {
            upgradeToPro();
            return true;
        }
        if (id == R.id.rate_app) {
            mLib.rateApp();
            return true;
        }
        // Reloads the home content, which also discards the current results.
        if(id==R.id.home)
        {
            loadHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        if(id==R.id.upgrade_to_pro)
            upgradeToPro();
        else if (id == R.id.other_apps) {
            otherApps();
        }else if (id == R.id.rate_app) {
            mLib.rateApp();
        } else if (id == R.id.email) {
            mLib.email();
        } else if (id == R.id.website) {
            mLib.website();
        } else if (id == R.id.share) {
            share();
        }

        // Every item, handled or not, closes the drawer and is reported as handled.
        DrawerLayout drawer =  findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    void loadLayout()
    {
        ((LinearLayout)findViewById(R.id.result)).removeAllViews();
        if(mode==0)
            ((LinearLayout)findViewById(R.id.result)).addView(containerA);
        else {
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so containerB is detached from wherever it was before being added again.
            if (containerB.getParent() != null)
                ((ViewGroup) containerB.getParent()).removeView(containerB);
            ((LinearLayout)findViewById(R.id.result)).addView(containerB);
        }
    }

    /**
     * Targets for addFormula: X puts a line in the roots list (container1), TOP puts it in the
     * vertex list (container2).
     */
    static int FORMULA_MODE_X=0;
    static int FORMULA_MODE_TOP=1;
    void calculate()
    {

        String textA=((EditText)findViewById(R.id.input1)).getText().toString();
        String textB=((EditText)findViewById(R.id.input2)).getText().toString();
        String textC=((EditText)findViewById(R.id.input3)).getText().toString();
        // Both lists are cleared before parsing, so an empty or non-numeric input leaves them
        // empty and, through the catch below, sets all three coefficients to NaN.
        try {
            ((LinearLayout) containerA.findViewById(R.id.container1)).removeAllViews();
            ((LinearLayout) containerA.findViewById(R.id.container2)).removeAllViews();
            double aa = Double.parseDouble(textA);
            double bb = Double.parseDouble(textB);
            double cc = Double.parseDouble(textC);
            a=aa; b=bb; c=cc;

            // Example a=1, b=-3, c=2: d = 9 - 8 = 1, x1 = (3 - 1)/2 = 1, x2 = (3 + 1)/2 = 2, and
            // the vertex computed below is (1.5; -0.25).
            double d = bb * bb - 4 * aa * cc;
            double x1 = (-bb - Math.sqrt(d)) / (2 * aa);
            double x2 = (-bb + Math.sqrt(d)) / (2 * aa);
            double x=-bb/(2*aa);
            addFormula("D = b^2 - 4ac");
            addFormula("D = (" + rnd(b) + ")^2- 4\\cdot " + rnd(a) + "\\cdot " + rnd(c));
            addFormula("D = " + rnd(d));
            // Negative, zero and positive discriminants show no root, one root or two roots
            // respectively; the vertex steps below are added in all three cases.
            if(d<0)
            {
                addFormula("D < 0, no solution");


            }

            else {
                if (d == 0) {
                    addFormula("x = \\frac{-b\\pm\\sqrt{D}}{2a}");
                    addFormula("x = \\frac{-(" + rnd(b) + ")\\pm\\sqrt{" + rnd(d) + "}}{2\\cdot " + rnd(a) + "}");
                    // With d equal to 0 the square root is 0, so both signs give the same value
                    // and one root is shown.
                    addFormula("x = \\frac{" + rnd((-b - Math.sqrt(d))) + "}{" + rnd(a * 2) + "} = " + rnd((-b - Math.sqrt(d)) / (a * 2)));
                    addFormula("x: " + rnd(x));
                } else {
                    addFormula("x = \\frac{-b\\pm\\sqrt{D}}{2a}");
                    addFormula("x = \\frac{-(" + rnd(b) + ")\\pm\\sqrt{" + rnd(d) + "}}{2\\cdot " + rnd(a) + "}");
                    addFormula("x_1 = \\frac{" + rnd((-b - Math.sqrt(d))) + "}{" + rnd(a * 2) + "} = " + rnd((-b - Math.sqrt(d)) / (a * 2)));
                    addFormula("x_2 = \\frac{" + rnd((-b + Math.sqrt(d))) + "}{" + rnd(a * 2) + "} = " + rnd((-b + Math.sqrt(d)) / (a * 2)));
                    addFormula("x_1: " + rnd(x1) + ", x_2: " + rnd(x2));

                }
            }
            // Vertex steps: x = -b/(2a) and y = -D/(4a), ending with the point written as (x;y).
            addFormula("x = -\\frac{b}{2a}",FORMULA_MODE_TOP);
            addFormula("x = -\\frac{"+ rnd(b)+"}{2\\cdot "+ rnd(a)+"}",FORMULA_MODE_TOP);
            addFormula("x = -\\frac{"+ rnd(b)+"}{"+ rnd(a *2)+"} = "+rnd(-b/(a *2)),FORMULA_MODE_TOP);
            addFormula("y = -\\frac{D}{4a}",FORMULA_MODE_TOP);
            addFormula("y = -\\frac{"+ rnd(d)+"}{4\\cdot "+ rnd(a)+"}",FORMULA_MODE_TOP);
            addFormula("y = -\\frac{"+ rnd(d)+"}{"+ rnd(a *4)+"} = "+rnd(-d/(a *4)),FORMULA_MODE_TOP);
            addFormula("("+rnd(-b/(a*2))+";"+rnd(-d/(a*4))+")",FORMULA_MODE_TOP );
            // Asks the graph view to redraw now that the static coefficients hold the new values.
            graph.invalidate();
        }
        catch (Exception e){
            // Any failure, including a parse error on empty or non-numeric text, marks the
            // coefficients as invalid.
            a=Double.NaN; b=Double.NaN; c =Double.NaN;
        }

    }

    void addFormula(String formula){
        addFormula(formula,FORMULA_MODE_X);
    }
    /**
     * A mode other than the two constants creates the view but adds it nowhere.
     */
    void addFormula(String formula,int mode)
    {
        final MathView formulaView = new MathView(this, null);
        formulaView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

         // Wraps the text in \( and \) so it is typeset as inline math.
         formulaView.setText("\\(" + formula + "\\)");
        formulaView.setEngine(1);
        if(mode==FORMULA_MODE_X)
            ((LinearLayout)containerA.findViewById(R.id.container1)).addView(formulaView);
        else if (mode==FORMULA_MODE_TOP)
            ((LinearLayout)containerA.findViewById(R.id.container2)).addView(formulaView);

    }


    String rnd(double a)
    {
        // Every number shown in the formulas goes through HLib.simpleFormat with an argument of 3.
        return HLib.simpleFormat(a,3);
    }



    /**
     * Stores the pro flag and the first price in the private preferences file "data", which load
     * reads back.
     */
    void save()
    {
        SharedPreferences data = getSharedPreferences("data", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = data.edit();
        ed.putBoolean("hasPro", HLib.hasProVersion);
        ed.putString("price", mLib.iapHandler.prices[0]);
        ed.apply();
    }
    void load()
    {
        SharedPreferences data = getSharedPreferences("data", android.content.Context.MODE_PRIVATE);
        // Defaults to no pro version and an empty price when nothing has been saved.
        HLib.hasProVersion = data.getBoolean("hasPro", false);
        HLib.IAPHandler.storedPrices[0] =data.getString("price", "");

    }

    void upgradeToPro()
    {
        // Skips the purchase flow when the pro version is already owned.
        if(HLib.hasProVersion)
            return;
        mLib.iapHandler.purchase(this,mLib.iapHandler.getSKU(0));
    }

    private void otherApps()
    {
        changeFragment(new otherApps());
        back=true;
    }
    private void share()
    {

        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String sendString =
                    "Let me recommend you this application"+"\n\n"+"https://www.apps-maker.example/link?l=qe_a";
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Quadratic equation solver for Android");
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendString);
            startActivity(Intent.createChooser(sendIntent, "Choose sharing method"));

        }
        catch (Exception e)
        {

        }
    }

    /**
     * The home content is inflated directly into the container rather than managed by the fragment
     * manager, so it is removed by hand before the replace; any exception is ignored and the
     * screen is left as it is.
     */
    private void changeFragment(Fragment a) {
        back=true;
        try {
            container.removeAllViews();
            Bundle args = new Bundle();
            a.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Tags the fragment with its class name and commits asynchronously.
            ft.replace(R.id.container, a, a.getClass().getName());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE );
            ft.commit();
        } catch (Exception e) {
        }
    }
}

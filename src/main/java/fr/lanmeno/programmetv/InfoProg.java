/*
 * Shows the details of one programme, built from the string extras in the launching Intent. The
 * description has a trailing year note and a leading season label cut from it. The "HH:mm" start
 * and end times are turned into a duration. Category, year, duration and season are then joined
 * into one line. Every extra read here has a string method called on it, so each one must be
 * present.
 */
package fr.lanmeno.programmetv;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class InfoProg extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_prog);
        Fragment_now.restart = false;

        Bundle extras = getIntent().getExtras();
        TextView tvDesc = findViewById(R.id.InfoProgDesc);
        TextView tvNom = findViewById(R.id.InfoProgNom);
        TextView tvCategorie = findViewById(R.id.InfoProgCategorie);
        ImageView ImgProg = findViewById(R.id.InfoProgLogo);
        ImageView ImgChaine = findViewById(R.id.InfoProgChaineLogo);
        String annee = "";


        // On initialise les TextView et les ImageView

        ProgBar(extras);
        String progDesc = extras.getString("ProgDesc");
        //On initialise en mettant directement la description du programme


        if (!extras.getString("ProgDesc").isEmpty()) {
            // When the year note is present, the last four characters of the description are taken
            // as the year. The last 28 characters are then cut, so the note must end the text.
            if (progDesc.contains("Année de réalisation : ")) {

                annee = extras.getString("ProgDesc");
                annee = annee.substring(annee.length() - 4) + " - ";
                //On mémorise la date

                progDesc = progDesc.substring(0, progDesc.length() - 28);
            }
        }

        String Saison = "";


        if (!extras.getString("Episode").isEmpty()) {

            // The first two characters give the season and the rest give the episode, with dots
            // removed, and each is shown one higher. For example "2.5." becomes Saison 3 épisode
            // 6, and "12.5." becomes Saison 13 épisode 6.
            int indiceS = Integer.valueOf(extras.getString("Episode").substring(0, 2).replace(".", "")) + 1;
            int indiceE = Integer.valueOf(extras.getString("Episode").substring(2).replace(".", "")) + 1;

            Saison = " - Saison " + indiceS + " épisode " + indiceE;
            //On mémorise l'indice de la saison et de l'épisode

            if (indiceE == 0) {
                // With an episode index of 0, only the season is shown, and the description loses
                // the label's length plus five characters from its start.
                Saison = " - Saison " + indiceS;
                progDesc = progDesc.substring(Saison.length() + 5);

                if (progDesc.startsWith(" ")) {
                    progDesc = progDesc.substring(1);

                }
            } else if (progDesc.length() >= Saison.length() - 3) {
                // A description shorter than the label cannot hold it, so it stays whole.
                progDesc = progDesc.substring(Saison.length() - 3);
                // The cut above removes the label's length minus three characters. For " - Saison
                // 3 épisode 6" (21 characters) that is 18, the label without its leading " - ". A
                // leftover leading space is then dropped.
                if (progDesc.startsWith(" ")) {
                    progDesc = progDesc.substring(1);
                }
            }
        }


        //Nom du programme
        tvNom.setText(extras.getString("ProgNom"));

        //Description du programme
        progDesc = progDesc.replace("<I>", "");
        progDesc = progDesc.replace("<+>e<+>", "ème");
        tvDesc.setText(progDesc);

        //Durée du programme
        // Conversion des temps en minutes
        int timeBegin = Integer.parseInt(extras.getString("TempsStart").substring(0, 2)) * 60 + Integer.parseInt(extras.getString("TempsStart").substring(3));
        // Each time becomes minutes since midnight, so "21:05" gives 1265.
        int tempsFin = Integer.parseInt(extras.getString("TempsFin").substring(0, 2)) * 60 + Integer.parseInt(extras.getString("TempsFin").substring(3));


        int time = tempsFin - timeBegin;

        // For example, 23:30 (1410) to 00:45 (45) gives -1365 + 1440 = 75 minutes.
        if (tempsFin < timeBegin) {
            time = 1440 + (time);
            //Pour afficher aussi l'heure si le programme commence le soir et fini le lendemain
        }
        int hour = 0;

        // 75 minutes leaves hour 1 and time 15, shown as "1h15".
        while (time >= 60) {
            hour = hour + 1;
            time = time - 60;
        }

        String hourString = String.valueOf(time);
        if (time == 0) {
            hourString = "00";
        } else if (time < 10) {
            hourString = "0" + time;
        }

        // Below one hour the result reads like "45 minutes".
        if (hour != 0) {
            hourString = hour + "h" + hourString;
        } else {
            hourString = hourString + " minutes";
        }
        String categorie = extras.getString("ProgCategorie");

        if (!categorie.isEmpty()) {
            // The category's first letter is capitalised, for example "Film - 1999 - 1h15 - Saison
            // 3 épisode 6".
            tvCategorie.setText(categorie.substring(0, 1).toUpperCase() + categorie.substring(1) + " - " + annee + hourString + Saison);
        } else {
            tvCategorie.setText(annee + hourString + Saison);
        }

        Glide.with(getApplicationContext()).load(extras.getString("ChaineUrl")).into(ImgChaine);

        Glide.with(getApplicationContext()).load(extras.getString("ProgUrl")).into(ImgProg);

        if (progDesc.isEmpty() || progDesc.equals("Au sommaire :")) {
            tvDesc.setVisibility(View.GONE);
            findViewById(R.id.tvTitreResume).setVisibility(View.GONE);
            // On supprime le titre et la description si celle-ci est vide
        }
    }

    /**
     * ProgBar holds the row's progress as text. Any value other than "100" is parsed into the bar,
     * while "100" hides the bar.
     */
    private void ProgBar(Bundle extras) {
        ProgressBar progressBar = findViewById(R.id.InfoProgBar);
        if (!extras.getString("ProgBar").equals("100")) {

            progressBar.setProgress(Integer.parseInt(extras.getString("ProgBar")));
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

}

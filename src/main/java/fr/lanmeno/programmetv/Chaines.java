/*
 * Holds one list entry as nine strings that are set once in the constructor and only read back
 * through getters. The two programme lists put a programme title in the ID slot and "HH:mm" times
 * in the start and end slots. The channel grid leaves the programme fields empty.
 */
package fr.lanmeno.programmetv;

public class Chaines {
    private String NomChaine, ID, LogoUrl, TempsStart, TempsFin, ProgUrl, Categorie, Desc, Episode;

    public Chaines(String nomChaine, String id, String logoUrl,String tempsStart,String tempsFin,String progUrl,String categorie,String desc,String episode){

        NomChaine=nomChaine;
        ID=id;
        LogoUrl=logoUrl;
        TempsStart=tempsStart;
        TempsFin=tempsFin;
        ProgUrl=progUrl;
        Categorie=categorie;
        Desc=desc;
        Episode=episode;
    }
    public String getNomChaine(){
        return NomChaine;
    }
    public String getID(){
        return ID;
    }
    public String getLogoUrl(){
        return LogoUrl;
    }
    public String getTempsStart(){ return TempsStart;}
    public String getTempsFin(){ return TempsFin;}
    public String getProgUrl(){ return ProgUrl;}
    public String getCategorie(){ return Categorie;}
    public String getDesc(){ return Desc;}
    public String getEpisode(){ return Episode;}
}

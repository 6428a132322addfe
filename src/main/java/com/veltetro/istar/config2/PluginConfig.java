/*
 * Assembles, by string concatenation, the JSON that lists the plugin tiles: a "lineLst" array of
 * four rows, each a "mode" string plus a "lst" of tiles with title, bg, type, url and hiddenTitle.
 */
package com.veltetro.istar.config2;

public class PluginConfig {

    private static String newsUrl = "http://portal.example/plugins/news/front";

    private static String gameUrl = "http://portal.example/plugins/game/front";

    private static String airUrl = "http://portal.example/weather/air";

    private static String videoUrl = "http://portal.example/plugins/video/front";

    private static String lotteryUrl = "http://portal.example/plugins/lottery/front";

    public static String getConfigJson(){
        return buildConfigJson();
    }

    public static String buildConfigJson(){
        // Row one holds two tiles with mode " 2", and each later row holds one tile with mode "
        // 1"; the modes keep their leading space and hiddenTitle is the string "false", not a
        // boolean.
        String block1 = "{\"mode\":\" 2\" ,\"lst\":[{\"title\":\"资讯速览\", \"bg\":\"ic_news_def\", \"type\":\"normal\", \"url\":\""+ newsUrl + "\", \"hiddenTitle\":\"false\"}, {\"title\":\"娱乐大厅\", \"bg\":\"ic_game_def\", \"type\":\"normal\", \"url\":\""+ gameUrl + "\", \"hiddenTitle\":\"false\"}]}";
        String block2 = ",{\"mode\":\" 1\" ,\"lst\":[{\"title\":\"空气质量\", \"bg\":\"ic_aqi_def\", \"type\":\"aqi\", \"url\":\""+ airUrl + "\", \"hiddenTitle\":\"false\"}]}";
        String block3 = ",{\"mode\":\" 1\" ,\"lst\":[{\"title\":\"热点关注\", \"bg\":\"ic_direct_def\", \"type\":\"normal\", \"url\":\""+ videoUrl + "\", \"hiddenTitle\":\"false\"}]}";
        String block4 = ",{\"mode\":\" 1\" ,\"lst\":[{\"title\":\"彩票信息\", \"bg\":\"ic_ticket_def\", \"type\":\"ticket\", \"url\":\""+ lotteryUrl + "\", \"hiddenTitle\":\"false\"}]}";
        // Blocks 2 to 4 open with a comma, so they must follow block1 for the array to stay valid
        // JSON.
        return "{\"lineLst\":[" + block1 + block2 + block3 + block4 + "]}";
    }

}

/*
 * Part of the stand-in tournament server (see StubServer): the results pages and news feeds,
 * built from the teams, matches and news in stubs/data.
 */
package stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Pages {

	private Pages() {
	}

	static byte[] page(String title, String body) {
		return html(title, body).getBytes(StandardCharsets.UTF_8);
	}

	static String html(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	static String link(String href, String text) {
		return "<li><a href=\"" + href + "\">" + text + "</a></li>";
	}

	static String teamName(List<String[]> teams, String id) {
		for (String[] team : teams) {
			if (team[0].equals(id)) {
				return team[1];
			}
		}
		return null;
	}

	/**
	 * A page below base (".../<cup>,<edition>,<language>"), or null when there is none.
	 */
	static String cupPage(String base, String path, Map<String, String> params) throws IOException {
		List<String[]> teams = StubServer.rows("teams.txt");
		StringBuilder body = new StringBuilder("<ul>");
		// the app's action links: cup<cup id>://
		String cup = "cup" + base.substring(base.lastIndexOf('/') + 1, base.indexOf(',')) + "://";
		String title;
		if (path.equals("/groups")) {
			title = "Groups";
			for (String[] match : StubServer.rows("matches.txt")) {
				body.append(link(base + "/live/" + match[0], match[3] + " " + teamName(teams, match[1]) + " - "
						+ teamName(teams, match[2])));
			}
		} else if (path.equals("/teams") || path.equals("/teams/search")) {
			String q = params.get("q");
			title = q == null ? "Teams" : "Search: " + q;
			for (String[] team : teams) {
				if (q == null || team[1].toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
					body.append(link(base + "/teams/" + team[0], team[1]));
				}
			}
		} else if (path.matches("/teams/\\d+") && teamName(teams, path.substring(7)) != null) {
			String id = path.substring(7);
			title = teamName(teams, id);
			String name = "&name=" + URLEncoder.encode(title, "UTF-8");
			body.append(link(cup + "favorite/team/" + id + "/?method=put" + name, "Add to favourites"));
			body.append(link(cup + "favorite/team/" + id + "/?method=delete" + name, "Remove from favourites"));
			body.append(link(cup + "subscription/team/" + id + "/?method=put" + name, "Follow"));
			body.append(link(cup + "subscription/team/" + id + "/?method=delete" + name, "Stop following"));
		} else if (path.matches("/live/\\d+")) {
			String id = path.substring(6);
			title = "Live " + id;
			body.append(link(cup + "camera/match/" + id + "/?from=page", "Take a photo"));
			body.append(link("intent://match/" + id + "#Intent;scheme=cupmanagerlive;package=com.obnenix.live;end",
					"Follow in the live app"));
		} else if (path.equals("/live/all")) {
			title = "Live";
		} else if (path.equals("/arenas")) {
			title = "Arenas";
			body.append(link("http://maps.example/?q=Stade+Central", "Stade Central on the map"));
			body.append("<li><a target=\"_new\" href=\"http://results.tournament-host.example/partner\">Partner</a></li>");
			body.append(link(base + "/files/arena-map.pdf", "Arena map"));
			body.append(link(base + "/video/arena.mp4", "Arena video"));
			body.append(link("https://reg.obnenix.example/register", "Register"));
		} else {
			return null;
		}
		return html(title, body.append("</ul>").toString());
	}

	/** The feed of a language: its items, dated the given days before today. */
	static byte[] rss(String language) throws IOException {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\"><channel><title>News</title><link>" + StubServer.HOST + "/</link>");
		int n = 0;
		for (String[] item : StubServer.rows("news.txt")) {
			if (item[1].equals(language)) {
				rss.append("<item><title>").append(escape(item[2])).append("</title><link>").append(StubServer.HOST)
						.append("/news/").append(++n).append("</link><description>")
						.append(escape(item[3].replace("\\n", "\n"))).append("</description><pubDate>")
						.append(StubServer.rfc822(Integer.parseInt(item[0]))).append("</pubDate></item>");
			}
		}
		return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}

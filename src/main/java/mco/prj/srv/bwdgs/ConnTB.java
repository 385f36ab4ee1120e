/*
 * Connects the app to a Go game server over HTTP and turns the server's answers into flat strings
 * for a listener. Callers queue commands through startCmd. Each command builds a URL and fetches
 * it on a new thread, and _handleUrlResult parses the reply, broadcasts the outcome and then
 * starts the next queued command. A reply of not_logged_in puts a login in front of the pending
 * command so that the command runs again once the cookie is refreshed. Per-game move ids, the
 * session cookie, login data and a waiting-games count are kept in shared preferences across
 * calls.
 */
package mco.prj.srv.bwdgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.universalchardet.UniversalDetector;

class ConnTB {
	/**
	 * Callbacks are made from the worker thread that handled the reply, not from the caller's
	 * thread.
	 */
	public interface OnEventListener {
		void onRemoveNotification();

		void onStartDlgSettings();

		/**
		 * cmd is one of the CMD_ values, error is E_OK or E_NOK, and result holds either the
		 * payload string or the error text.
		 */
		void onBroadcast(int cmd, int error, String result);
	}

	// Constants
	private static final int CMD_LOGIN = 0;
	/**
	 * Handled in startCmd by opening the settings dialog, so it never enters the request queue.
	 */
	private static final int CMD_SETTINGS = 1;
	private static final int CMD_GET_SGF = 2;
	private static final int CMD_GET_GAMES = 3;
	private static final int CMD_PLAY_MOVE = 4;
	private static final int CMD_GET_MSG_LST = 5;
	private static final int CMD_GET_MSG = 6;
	private static final int CMD_RESIGN = 7;
	private static final int CMD_GET_SCORE = 8;
	private static final int CMD_SUBMIT_SCORE = 9;
	// Hidden: requested after CMD_GET_GAMES when observed games are enabled
	private static final int CMD_GET_OBSERVED = 100;

	/**
	 * Any result other than E_OK clears the whole command queue at the end of _handleUrlResult.
	 */
	private static final int E_OK = 0;
	private static final int E_NOK = 1;

	// Constants and flags
	private static final String S_COOKIE = "COOK";
	/**
	 * Name of the private preference file that holds the move ids, kept apart from the default
	 * preferences where the cookie and login live.
	 */
	private static final String PERSIST_SET = "persist_bwdgs";
	private static final String P_MOVE_IDS = "m";

	private static final String DGS_LIVE_URL = "https://www.dragongoserver.net/";
	private static final String DGS_DEV_URL = "http://dragongoserver.sourceforge.net/";
	private static final String DGS_PLAY_URL = "status.php";
	private static final String DGS_GAME_URL_FMT = "game.php?gid=%s";

	/**
	 * Exact trimmed body the login request must return for the login to count as successful.
	 */
	private static final String SE_LOGIN_OK = "Ok";
	/**
	 * Error value from the server that makes a command log in again and then retry, instead of
	 * failing.
	 */
	private static final String SE_NOT_LOGGED_IN = "not_logged_in";

	// Internal types
	private class _aSyncCmd {
		/**
		 * One of the CMD_ values; param is the command's argument string, whose format depends on
		 * the command, for example "gid|move|msg" for a move.
		 */
		int cmd;
		String param;

		_aSyncCmd(int cmd, String param) {
			this.cmd = cmd;
			this.param = param;
		}
	}

	// Attributes
	private static HashMap<String, String> _moveIds = new HashMap<>();
	private String _user;
	private String _pass;
	private String _cookies;

	/**
	 * Id taken from the last SGF, message or score command, read back when that command's reply is
	 * handled.
	 */
	private String _cachedId;

	private Context _ctx = null;
	private boolean _live = true;

	/**
	 * These five lists run in parallel, one entry per game at the same index. They are rebuilt for
	 * each game-list request and appended to by the observed-games request.
	 */
	private List<String> _ids = null;
	private List<Boolean> _score = null;
	private List<String> _opp = null;
	private List<String> _info = null;
	private List<Boolean> _myturn = null;
	/**
	 * Created on first use and reset before and after each detection, so one detector is reused
	 * across reads.
	 */
	private UniversalDetector _encDet = null;

	/**
	 * The head of the queue is the command currently in flight, and it is removed only when its
	 * reply succeeds. All access is synchronized on the list itself.
	 */
	private final LinkedList<_aSyncCmd> _q = new LinkedList<>();
	private OnEventListener _eventListener = null;

	/**
	 * create must be called before any command, because preference access and string lookups need
	 * the context.
	 */
	void create(Context ctx) {
		_ctx = ctx;
	}

	void destroy() {
		_ctx = null;
	}

	/**
	 * Clears the cached cookie both in memory and in preferences, so the next request that sends a
	 * cookie sends none and the server can answer not_logged_in.
	 */
	private void resetLogin() {
		_cookies = null;
		PreferenceManager.getDefaultSharedPreferences(_ctx).edit().putString(S_COOKIE, null).apply();
	}

	void setOnEventListener(OnEventListener ev) {
		_eventListener = ev;
	}

	/**
	 * Starts a command. If there's currently other pending commands, the new
	 * one might just be removed and get not executed!
	 */
	void startCmd(int cmd, String param) {
		if (cmd == CMD_SETTINGS) {
			if (_eventListener != null) {
				_eventListener.onStartDlgSettings();
			}
		} else {
			_startAsyncCmd(cmd, param);
		}
	}

	/**
	 * Runs the command at once only if it is now the only queue entry. Otherwise it waits until
	 * _nextAsyncCmd reaches it after the earlier commands succeed.
	 */
	private void _startAsyncCmd(int cmd, String param) {
		_aSyncCmd q_cmd = new _aSyncCmd(cmd, param);
		synchronized (_q) {
			_q.add(q_cmd);
			if (_q.size() != 1) {
				q_cmd = null;
			}
		}
		if (q_cmd != null) {
			_execAsyncCmd(q_cmd);
		}
	}

	private void _execAsyncCmd(_aSyncCmd cmd) {
		// Reloads login data first, which also drops a cookie that is more than a week old, before
		// any URL is built.
		_readPrefs();

		int id;
		switch (cmd.cmd) {
		case CMD_GET_SGF:
			_cachedId = cmd.param;
			String url = String.format("%ssgf.php?gid=%s&owned_comments=1", (_live ? DGS_LIVE_URL : DGS_DEV_URL),
					_cachedId);
			new Thread(new UrlTask(CMD_GET_SGF, url, false)).start();
			break;

		case CMD_GET_GAMES:
			url = String.format("%squick_do.php?obj=game&cmd=list&view=running&with=user_id&limit=100",
					(_live ? DGS_LIVE_URL : DGS_DEV_URL));
			new Thread(new UrlTask(CMD_GET_GAMES, url, false)).start();
			break;

		case CMD_GET_OBSERVED:
			url = String.format("%squick_do.php?obj=game&cmd=list&view=observe&with=user_id&limit=100",
					(_live ? DGS_LIVE_URL : DGS_DEV_URL));
			new Thread(new UrlTask(CMD_GET_OBSERVED, url, false)).start();
			break;

		case CMD_GET_MSG_LST:
			url = String.format("%squick_status.php?version=2", (_live ? DGS_LIVE_URL : DGS_DEV_URL));
			new Thread(new UrlTask(CMD_GET_MSG_LST, url, false)).start();
			break;

		case CMD_GET_MSG:
			_cachedId = cmd.param;
			url = String.format("%squick_do.php?obj=message&cmd=info&mid=%s&fields=text,type,user_from&folder=1",
					(_live ? DGS_LIVE_URL : DGS_DEV_URL), _cachedId);
			new Thread(new UrlTask(CMD_GET_MSG, url, false)).start();
			break;

		case CMD_GET_SCORE:
			_cachedId = cmd.param;
			url = String.format("%squick_do.php?obj=game&cmd=status_score&gid=%s",
					(_live ? DGS_LIVE_URL : DGS_DEV_URL), _cachedId);
			new Thread(new UrlTask(CMD_GET_SCORE, url, false)).start();
			break;

		case CMD_PLAY_MOVE:
			// Splits "gid|move|msg" at the first two bars. For example "123|dd|hi" gives gid
			// "123", move "dd" and msg "hi". The message is everything after the second bar, so it
			// may itself contain bars.
			id = cmd.param.indexOf('|');
			_playMove(cmd.param.substring(0, id), cmd.param.substring(id + 1, cmd.param.indexOf('|', id + 1)),
					cmd.param.substring(cmd.param.indexOf('|', id + 1) + 1));
			break;

		case CMD_SUBMIT_SCORE:
			id = cmd.param.indexOf('|');
			_submitScore(cmd.param.substring(0, id), cmd.param.substring(id + 1, cmd.param.indexOf('|', id + 1)),
					cmd.param.substring(cmd.param.indexOf('|', id + 1) + 1));
			break;

		case CMD_RESIGN:
			// Param is "gid|msg", split at the first bar only.
			id = cmd.param.indexOf('|');
			_resign(cmd.param.substring(0, id), cmd.param.substring(id + 1));
			break;
		}
	}

	/**
	 * Called only after a success. It drops the finished head entry and runs the next one, so
	 * commands execute strictly one at a time in queue order.
	 */
	private void _nextAsyncCmd() {
		_aSyncCmd cmd = null;
		synchronized (_q) {
			_q.remove(0);
			if (_q.size() > 0) {
				cmd = _q.get(0);
			}
		}
		if (cmd != null) {
			_execAsyncCmd(cmd);
		}
	}

	/**
	 * With no user name the queue is dropped and settings are requested, and null is returned.
	 * Otherwise a login entry goes to the head of the queue, in front of the command that needed
	 * it, and the started thread is returned so that callers can join it.
	 */
	private Thread _doLogin() {
		Thread login = null;
		if (_user == null || _user.length() == 0) {
			synchronized (_q) {
				_q.clear();
			}
			if (_eventListener != null) {
				_eventListener.onStartDlgSettings();
			}
		} else {
			synchronized (_q) {
				// Because the failed command stays right behind the login, the _nextAsyncCmd call
				// after a good login removes the login entry and runs that command again.
				_q.add(0, new _aSyncCmd(CMD_LOGIN, null));
			}
			String user = _user;
			String pass = _pass;
			try {
				user = URLEncoder.encode(_user, "UTF-8");
				pass = URLEncoder.encode(_pass == null ? "" : _pass, "UTF-8");
			} catch (UnsupportedEncodingException eu) {
			}
			String url = String.format("%slogin.php?quick_mode=1&userid=%s&passwd=%s", (_live ? DGS_LIVE_URL : DGS_DEV_URL),
					user, pass);
			login = new Thread(new UrlTask(CMD_LOGIN, url, true));
			login.start();
		}
		return login;
	}

	/**
	 * An empty move is sent as "pass". The move id comes from the latest running-games list and is
	 * sent so the server can match the request to the current position.
	 */
	private void _playMove(String gid, String move, String msg) {
		String url;
		String move_id = _moveIds.get(gid);
		if (msg != null && msg.length() > 0) {
			try {
				msg = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException em) {
			}
			url = String.format("%squick_do.php?obj=game&cmd=move&gid=%s&move_id=%s&move=%s&msg=%s",
					(_live ? DGS_LIVE_URL : DGS_DEV_URL), gid, move_id, (move.length() == 0 ? "pass" : move), msg);
		} else {
			url = String.format("%squick_do.php?obj=game&cmd=move&gid=%s&move_id=%s&move=%s", (_live ? DGS_LIVE_URL : DGS_DEV_URL),
					gid, move_id, (move.length() == 0 ? "pass" : move));
		}
		new Thread(new UrlTask(CMD_PLAY_MOVE, url, false)).start();
	}

	/**
	 * An empty move sends agree=1, which accepts the current score. A non-empty move sends
	 * toggle=all with the given points. The reply is handled by the CMD_PLAY_MOVE branch.
	 */
	private void _submitScore(String gid, String move, String msg) {
		String url;
		String move_id = _moveIds.get(gid);
		if (msg != null && msg.length() > 0) {
			try {
				msg = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException em) {
			}

			if (move.length() == 0) {
				url = String.format("%squick_do.php?obj=game&cmd=score&gid=%s&move_id=%s&move=&agree=1&msg=%s",
						(_live ? DGS_LIVE_URL : DGS_DEV_URL), gid, move_id, msg);
			} else {
				url = String.format("%squick_do.php?obj=game&cmd=score&gid=%s&move_id=%s&toggle=all&move=%s&msg=%s",
						(_live ? DGS_LIVE_URL : DGS_DEV_URL), gid, move_id, move, msg);
			}
		} else {
			if (move.length() == 0) {
				url = String.format("%squick_do.php?obj=game&cmd=score&gid=%s&move_id=%s&move=&agree=1",
						(_live ? DGS_LIVE_URL : DGS_DEV_URL), gid, move_id);
			} else {
				url = String.format("%squick_do.php?obj=game&cmd=score&gid=%s&move_id=%s&toggle=all&move=%s",
						(_live ? DGS_LIVE_URL : DGS_DEV_URL), gid, move_id, move);
			}
		}
		new Thread(new UrlTask(CMD_PLAY_MOVE, url, false)).start();
	}

	private void _resign(String gid, String msg) {
		String url;
		String move_id = _moveIds.get(gid);
		if (msg != null && msg.length() > 0) {
			String res = "";
			try {
				res = URLEncoder.encode(msg, "UTF-8");
			} catch (UnsupportedEncodingException em) {
			}
			url = String.format("%squick_do.php?obj=game&cmd=resign&gid=%s&move_id=%s&msg=%s",
					(_live ? DGS_LIVE_URL : DGS_DEV_URL), gid, move_id, res);
		} else {
			url = String.format("%squick_do.php?obj=game&cmd=resign&gid=%s&move_id=%s", (_live ? DGS_LIVE_URL : DGS_DEV_URL),
					gid, move_id);
		}
		new Thread(new UrlTask(CMD_RESIGN, url, false)).start();
	}

	/**
	 * Turns message HTML into display text: center tags become line breaks, relative link targets
	 * get the server base URL, and unless isreply is set a link to reply on the web page is
	 * appended.
	 */
	private String _buildMsgText(String mid, String text, boolean isreply) {
		String tmp = text.replace("<center>", "<br>");
		tmp = tmp.replace("</center>", "<br>");
		// Find links and pre-pend base URL
		String tmp_lc = tmp.toLowerCase(Locale.US);
		int idxParseFrom = 0;
		int idxLastCp = 0;
		StringBuilder result = new StringBuilder();
		int idxAref;
		while ((idxAref = tmp_lc.indexOf("<a href=\"", idxParseFrom)) >= 0) {
			// Skips the 9 characters of the anchor opening, so idxParseFrom points at the first
			// character of the link target.
			idxParseFrom = idxAref + 9;
			result.append(tmp.substring(idxLastCp, idxParseFrom));

			idxLastCp = tmp.indexOf('\"', idxParseFrom);
			if (idxLastCp < 0) {
				idxLastCp = tmp.length();
			}
			String url = tmp.substring(idxParseFrom, idxLastCp);
			if (url.length() < 7 || !(url.startsWith("http://") || url.startsWith("https://"))) {
				result.append(_live ? DGS_LIVE_URL : DGS_DEV_URL);
			}
			result.append(url);
		}
		result.append(tmp.substring(idxLastCp));
		if (!isreply) {
			result.append("<br><br><a href=\"").append(_live ? DGS_LIVE_URL : DGS_DEV_URL).append("message.php?mode=ShowMessage&mid=")
					.append(mid).append("\">");
			result.append(_ctx.getString(R.string.reply_in_browser)).append("</a><br>");
		}
		return result.toString();
	}

	/**
	 * Parses a JSON game list from the server into the five parallel lists and returns "" on
	 * success, or else the error text. Columns are found by header name, so the order of columns
	 * does not matter.
	 */
	private String _getGameInfo(String jsonGames, boolean storeMoveIds) {
		String err = "";
		try {
			JSONObject obj = new JSONObject(jsonGames);
			err = obj.getString("error");
			// A non-empty server error, such as not_logged_in, is handed back unchanged so that
			// the caller can react to it.
			if (err.length() > 0) {
				return err;
			}
			long size = obj.getLong("list_size");
			if (size == 0) {
				return err;
			}
			JSONArray head = obj.getJSONArray("list_header");
			JSONArray results = obj.getJSONArray("list_result");
			int colid = -1;
			int colscore = -1;
			int colcolor = -1;
			int colmeid = -1;
			int colbid = -1;
			int colwid = -1;
			int colbname = -1;
			int colbrat = -1;
			int colwname = -1;
			int colwrat = -1;
			int colmid = -1;
			int colmcnt = -1;
			int colsize = -1;
			int colhcap = -1;
			int colbrem = -1;
			int colwrem = -1;
			int collastmv = -1;

			// Map header columns
			for (int i = 0; i < head.length(); ++i) {
				String col = head.getString(i);
				switch (col) {
				case "id":
					colid = i;
					break;
				case "status":
					colscore = i;
					break;
				case "move_color":
					colcolor = i;
					break;
				case "my_id":
					colmeid = i;
					break;
				case "black_user.id":
					colbid = i;
					break;
				case "white_user.id":
					colwid = i;
					break;
				case "black_user.name":
					colbname = i;
					break;
				case "black_user.rating":
					colbrat = i;
					break;
				case "white_user.name":
					colwname = i;
					break;
				case "white_user.rating":
					colwrat = i;
					break;
				case "move_id":
					colmid = i;
					break;
				case "move_count":
					colmcnt = i;
					break;
				case "size":
					colsize = i;
					break;
				case "handicap":
					colhcap = i;
					break;
				case "black_gameinfo.remtime":
					colbrem = i;
					break;
				case "white_gameinfo.remtime":
					colwrem = i;
					break;
				case "time_lastmove":
					collastmv = i;
					break;
				}
			}
			if (colid < 0) {
				return _ctx.getString(R.string.err_no_id);
			}
			if (colcolor < 0) {
				return _ctx.getString(R.string.err_no_move_color);
			}
			if (colmid < 0) {
				return _ctx.getString(R.string.err_no_move_id);
			}
			// Only the running-games list replaces the move ids. The observed list passes false,
			// so it neither clears nor adds them.
			if (storeMoveIds) {
				_moveIds.clear();
			}
			for (int i = 0; i < results.length(); ++i) {
				JSONArray res = results.getJSONArray(i);
				String id = res.getString(colid);
				_ids.add(id);

				if (storeMoveIds) {
					_moveIds.put(id, res.getString(colmid));
				}

				// A status starting with "SC" means score mode
				String status = res.getString(colscore);

				boolean scoremode = colscore >= 0 && status.length() > 1 && status.charAt(0) == 'S' && status.charAt(1) == 'C';
				_score.add(scoremode);
				int boardsize = res.getInt(colsize);
				int handicap = res.getInt(colhcap);

				int myid = res.getInt(colmeid);
				boolean blackToMove = res.getString(colcolor).equals("B");
				boolean myGame = (myid == res.getInt(colbid) || myid == res.getInt(colwid));
				// The rating is cut before any parenthesis and trimmed. For example a name Alice
				// with rating "5k (1450)" gives "Alice [5k]".
				String rating = res.getString(colbrat);
				int idxParen = rating.indexOf('(');
				String black = String.format(Locale.US, "%s [%s]", res.getString(colbname), ((idxParen >= 0 ? rating.substring(0, idxParen) : rating).trim()));
				String tmp2 = res.getString(colwrat);
				idxParen = tmp2.indexOf('(');
				tmp2 = String.format(Locale.US, "%s [%s]", res.getString(colwname), ((idxParen >= 0 ? tmp2.substring(0, idxParen) : tmp2).trim()));
				if (myGame) {
					// It is my turn when my id equals the id of the player whose color is to move.
					// For example, with black to move and my id equal to black's id, myTurn and
					// iAmBlack are both true, and white is shown as the opponent.
					boolean myTurn = (myid == res.getInt(blackToMove ? colbid : colwid));
					boolean iAmBlack = (myTurn && blackToMove) || (!myTurn && !blackToMove);
					_myturn.add(myTurn);
					_opp.add(iAmBlack ? tmp2 : black);
					// Builds text such as "B19x19 - H2", followed by the move count and the
					// remaining time of the side to move.
					String tmp = (iAmBlack ? "B" : "W") + boardsize + "x" + boardsize;
					if (handicap > 0) {
						tmp += " - H" + handicap;
					}
					tmp2 = String.format("%s %s - %s %s", _ctx.getString(R.string.move), res.getInt(colmcnt), _ctx.getString(R.string.rem_tm),
							res.getString(blackToMove ? colbrem : colwrem));
					_info.add(tmp + " - " + tmp2);
				} else {
					_myturn.add(false);
					// For an observed game both players are shown on two lines, and the color
					// shown is the side to move.
					_opp.add(String.format(Locale.US, "%s\n%s", black, tmp2));
					String tmp = (blackToMove ? "B" : "W") + boardsize + "x" + boardsize;
					if (handicap > 0) {
						tmp += " - H" + handicap;
					}
					tmp2 = res.getString(collastmv);
					// Trims a time of the form "YYYY-MM-DD hh:mm:ss" to "MM-DD hh:mm" by dropping
					// the year and then the seconds.
					if (tmp2.length() > 4 && tmp2.charAt(4) == '-') {
						tmp2 = tmp2.substring(5);
					}
					if (tmp2.length() > 2 && tmp2.charAt(tmp2.length() - 3) == ':') {
						tmp2 = tmp2.substring(0, tmp2.length() - 3);
					}
					tmp += " - " + _ctx.getString(R.string.lastmoved) + ": " + tmp2;
					_info.add(tmp);
				}
			}
		} catch (JSONException ej) {
			// Any parse failure empties the id list, which makes _getListParam return null for
			// this reply.
			_ids.clear();
			if (_ctx != null) {
				err = _ctx.getString(R.string.err_parsing_json);
			}
		} catch (Exception e) {
			_ids.clear();
			if (_ctx != null) {
				err = _ctx.getString(R.string.err_get_game_info);
			}
		}

		return err;
	}

	/**
	 * Packs the lists into one string. For example ids [1,2], score [false,true], opponents [A,B],
	 * info [x,y] and myTurn [true,false] give "1|2||01||A|B||x|y||10".
	 */
	private String _getListParam(List<String> ids, List<Boolean> myTurn, List<Boolean> score, List<String> opp, List<String> info) {
		// Token lists are separated by "||"
		if (ids.size() == 0) {
			return null;
		}
		StringBuilder res = new StringBuilder();
		for (String id : ids) {
			res.append(id).append('|');
		}
		res.append('|');
		for (Boolean b : score) {
			res.append(b ? '1' : '0');
		}
		res.append('|');
		for (String s : opp) {
			// Backslashes are doubled before each bar becomes "\@". In the other order the
			// backslash of "\@" would be doubled too. After this step the text holds no raw bar
			// that could split a field.
			res.append('|').append(s.replace("\\", "\\\\").replace("|", "\\@"));
		}
		res.append('|');
		for (String s : info) {
			res.append('|').append(s.replace("\\", "\\\\").replace("|", "\\@"));
		}
		res.append("||");
		for (Boolean b : myTurn) {
			res.append(b ? '1' : '0');
		}
		return res.toString();
	}

	/**
	 * Reads the message section of a quick-status reply, which runs from "## M" to the next "##".
	 * Its first line names the columns, and the other lines are comma-separated rows. Fills the
	 * lists and returns null on success or when there is no section.
	 */
	private String _getMessages(String quickStatus, List<String> ids, List<String> sender, List<String> subject) {
		// Check and return messages as in _getListParam
		ids.clear();
		sender.clear();
		subject.clear();
		String ms;
		int idx = quickStatus.indexOf("## M");
		if (idx < 0) {
			return null;
		}

		int idxEnd = quickStatus.indexOf("##", idx + 4);
		if (idxEnd < 0) {
			idxEnd = quickStatus.length();
		}
		ms = quickStatus.substring(idx, idxEnd);
		int[] idxFields = new int[] { -1, -1, -1 };
		String[] lines = ms.split("\n");
		String[] fields = lines[0].split(",");
		// Index 0 of the header line is skipped, so a wanted column is found only at index 1 or
		// later.
		for (int i = 1; i < fields.length; ++i) {
			switch (fields[i]) {
			case "message_id":
				idxFields[0] = i;
				break;
			case "'sender'":
				idxFields[1] = i;
				break;
			case "'subject'":
				idxFields[2] = i;
				break;
			}
		}
		if (idxFields[0] < 0 || idxFields[1] < 0 || idxFields[2] < 0) {
			return _ctx.getString(R.string.err_parsing_msg);
		}

		for (int i = 1; i < lines.length; ++i) {
			fields = lines[i].split(",");
			if (fields.length >= idxFields[0] + 1) {
				ids.add(fields[idxFields[0]]); // message_id
				if (fields.length >= idxFields[1] + 1) {
					// Sender and subject come wrapped in single quotes, and the first and last
					// characters are dropped. A row too short for one of these columns gets "-" in
					// its place, and a row without an id column is skipped.
					sender.add(fields[idxFields[1]].substring(1, fields[idxFields[1]].length() - 1)); // 'sender'
				} else {
					sender.add("-");
				}
				if (fields.length >= idxFields[2] + 1) {
					subject.add(fields[idxFields[2]].substring(1, fields[idxFields[2]].length() - 1)); // 'subject'
				} else {
					subject.add("-");
				}
			}
		}
		return null;
	}

	/**
	 * Packs the message lists. For example ids [7], senders [Al] and subjects [Hi] give
	 * "7||Al||Hi".
	 */
	private String _getMsgParam(List<String> ids, List<String> sender, List<String> subject) {
		// Build the message parameter string in the style of _getListParam
		if (ids.size() == 0) {
			return null;
		}

		StringBuilder res = new StringBuilder();
		for (String id : ids) {
			res.append(id).append('|');
		}
		for (String s : sender) {
			res.append('|').append(s.replace("\\", "\\\\").replace("|", "\\@"));
		}
		res.append('|');
		for (String s : subject) {
			res.append('|').append(s.replace("\\", "\\\\").replace("|", "\\@"));
		}
		return res.toString();
	}

	/**
	 * Fetches a URL with GET. When getCookie is set, the reply's cookies are saved and none are
	 * sent. Otherwise the stored cookie is sent. With normReturn the result goes to
	 * _handleUrlResult and null is returned; without it the trimmed body is returned, or "" when
	 * the request failed.
	 */
	private String _runUrl(int req, String url, boolean getCookie, boolean normReturn) {
		HttpURLConnection urlConnection;
		String result = "";
		String ret = "";
		try {
			urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; PPC; en-US; rv:1.3.1)");
			urlConnection.setRequestProperty("Accept-Charset", "ISO-8859-1");
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);

			if (!getCookie) {
				if (_cookies == null) {
					// The cookie is loaded from preferences lazily, so a cookie from an earlier
					// app run is still sent.
					_cookies = PreferenceManager.getDefaultSharedPreferences(_ctx).getString(S_COOKIE, null);
				}
				if (_cookies != null) {
					urlConnection.addRequestProperty("Cookie", _cookies);
				}
			}
			InputStream is = urlConnection.getInputStream();
			result = _readStream(is);
			if (result != null) {
				result = result.trim();
			}

			if (getCookie) {
				// Join all received cookies without their attributes
				StringBuilder cookies = new StringBuilder();
				List<String> setCookies = urlConnection.getHeaderFields().get("Set-Cookie");
				if (setCookies != null) {
					for (String s : setCookies) {
						if (cookies.length() > 0) {
							cookies.append("; ");
						}
						// Keeps only the name=value part before the first semicolon. For example
						// "sid=ab; Path=/" contributes "sid=ab", and several cookies are joined
						// with "; ".
						int idxSemi = s.indexOf(';');
						cookies.append(idxSemi >= 0 ? s.substring(0, idxSemi) : s);
					}
				}
				_cookies = cookies.toString();

				PreferenceManager.getDefaultSharedPreferences(_ctx).edit().putString(S_COOKIE, _cookies).apply();
				Log.i("DGS-I", "Cookie stored");
			}
		} catch (Exception e) {
			if (_ctx != null) {
				// A failure is reported through ret, which callers check by length, while result
				// stays "".
				ret = String.format(_ctx.getString(R.string.err_http_err_fmt), e.getMessage());
			}
		}
		if (normReturn) {
			_handleUrlResult(req, ret, result);
		} else {
			return result;
		}
		return null;
	}

	/**
	 * Handles a reply on the worker thread. A success moves the queue to its next command, and a
	 * failure clears it. A not_logged_in reply returns early after starting a login, which leaves
	 * the current command queued behind that login.
	 */
	private void _handleUrlResult(int req, String error, String result) {
		if (_ctx == null) {
			return;
		}
		int err = E_OK;
		String value = null; // Optional value
		switch (req) {
		case CMD_LOGIN:
			err = (error.length() > 0 || !SE_LOGIN_OK.equals(result)) ? E_NOK : E_OK;
			// The command at index 1 is the one that was waiting for this login, so the login
			// failure is reported under that command's id.
			if (err != E_OK && _q.size() > 1) {
				_aSyncCmd cmd = _q.get(1);
				_broadcast(cmd.cmd, E_NOK, (error.length() > 0 ? error : result));
			} else {
				// The login time is saved here, and _readPrefs later uses it to expire the cookie
				// after one week.
				PreferenceManager.getDefaultSharedPreferences(_ctx).edit().putLong(PrefLogin.S_TIME, System.currentTimeMillis()).apply();
			}
			break;

		case CMD_GET_GAMES:
			_ids = new ArrayList<>();
			_score = new ArrayList<>();
			_opp = new ArrayList<>();
			_info = new ArrayList<>();
			_myturn = new ArrayList<>();
			if (error.length() <= 0) {
				error = _getGameInfo(result, true);
			}
			if (SE_NOT_LOGGED_IN.equals(error)) {
				_doLogin();
				return;
			}
			err = (error.length() <= 0) ? E_OK : E_NOK;
			if (err == E_OK) {
				value = _getListParam(_ids, _myturn, _score, _opp, _info);
			} else {
				value = error;
			}
			if (_eventListener != null) {
				_eventListener.onRemoveNotification();
			}
			if (_ctx != null) {
				// The observed-games request is queued behind this one, which is still the head
				// entry. It runs after the _nextAsyncCmd call below and broadcasts the combined
				// list.
				if (err == E_OK && PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean(ActSettings.S_GET_OBSERVED, false)) {
					// Observed games are appended to the lists before they get broadcast
					_startAsyncCmd(CMD_GET_OBSERVED, null);
				} else {
					_broadcast(CMD_GET_GAMES, err, value);
				}
			}
			break;

		case CMD_GET_OBSERVED:
			// A null _ids means no running-games list was built before, so nothing is parsed or
			// broadcast.
			if (_ids != null) {
				if (error.length() <= 0) {
					error = _getGameInfo(result, false);
				}
				if (SE_NOT_LOGGED_IN.equals(error)) {
					_doLogin();
					return;
				}
				err = (error.length() <= 0) ? E_OK : E_NOK;
				if (err == E_OK) {
					value = _getListParam(_ids, _myturn, _score, _opp, _info);
				} else {
					value = error;
				}
				if (_eventListener != null) {
					_eventListener.onRemoveNotification();
				}
				_broadcast(CMD_GET_GAMES, err, value);
			}
			break;

		case CMD_GET_SGF:
			err = (error.length() > 0 ? E_NOK : E_OK);
			if (err == E_OK) {
				// The payload is "gid|sgf", with the id saved when the command started.
				value = _cachedId + "|" + result;
			} else {
				value = error;
			}
			_broadcast(CMD_GET_SGF, err, value);
			break;

		case CMD_PLAY_MOVE:
			err = (error.length() > 0) ? E_NOK : E_OK;
			if (err == E_OK) {
				try {
					JSONObject root = new JSONObject(result);
					error = root.getString("error");
					if (SE_NOT_LOGGED_IN.equals(error)) {
						_doLogin();
						return;
					}
					err = (error.length() > 0) ? E_NOK : E_OK;
					value = error;
					_broadcast(CMD_PLAY_MOVE, err, value);
					if (err == E_OK) {
						_decLastNgames();
					}
				} catch (JSONException ej) {
					// Reported as error, but the queue goes on
					_broadcast(CMD_PLAY_MOVE, E_NOK, _ctx.getString(R.string.err_parsing_json));
				}
			} else {
				value = error;
				_broadcast(CMD_PLAY_MOVE, E_NOK, value);
			}
			break;

		case CMD_GET_MSG_LST:
			ArrayList<String> ids = new ArrayList<>();
			ArrayList<String> sender = new ArrayList<>();
			ArrayList<String> subject = new ArrayList<>();
			if (error.length() <= 0) {
				error = _getMessages(result, ids, sender, subject);
			}
			err = (error == null || error.length() <= 0) ? E_OK : E_NOK;
			if (err == E_OK) {
				value = _getMsgParam(ids, sender, subject);
			} else {
				value = error;
			}
			_broadcast(CMD_GET_MSG_LST, err, value);
			// The waiting-games count is refreshed from the same quick-status reply, whether or
			// not the message list could be parsed.
			_setLastNgames(_nGamesFromQuickStatus(result));
			break;

		case CMD_GET_MSG:
			err = (error.length() > 0) ? E_NOK : E_OK;
			if (err == E_OK) {
				try {
					JSONObject root = new JSONObject(result);
					error = root.getString("error");
					if (SE_NOT_LOGGED_IN.equals(error)) {
						_doLogin();
						return;
					}
					err = (error.length() > 0) ? E_NOK : E_OK;
					if (err == E_OK) {
						String mid = root.getString("id");
						// A sender id of 0 marks the message as one that gets no reply link. The
						// payload is "mid|html".
						value = mid + '|' + _buildMsgText(mid, root.getString("text"), root.getJSONObject("user_from").getInt("id") == 0);
					} else {
						value = error;
					}
					_broadcast(CMD_GET_MSG, err, value);
				} catch (JSONException ej) {
					// Reported as error, but the queue goes on
					_broadcast(CMD_GET_MSG, E_NOK, _ctx.getString(R.string.err_parsing_json));
				}
			} else {
				value = error;
				_broadcast(CMD_GET_MSG, E_NOK, value);
			}
			break;

		case CMD_RESIGN:
			err = (error.length() > 0) ? E_NOK : E_OK;
			if (err == E_OK) {
				try {
					JSONObject root = new JSONObject(result);
					error = root.getString("error");
					if (SE_NOT_LOGGED_IN.equals(error)) {
						_doLogin();
						return;
					}
					err = (error.length() > 0) ? E_NOK : E_OK;
					value = error;
					_broadcast(CMD_RESIGN, err, value);
					if (err == E_OK) {
						_decLastNgames();
					}
				} catch (JSONException ej) {
					// Reported as error, but the queue goes on
					_broadcast(CMD_RESIGN, E_NOK, _ctx.getString(R.string.err_parsing_json));
				}
			} else {
				value = error;
				_broadcast(CMD_RESIGN, E_NOK, value);
			}
			break;

		case CMD_GET_SCORE:
			err = (error.length() > 0) ? E_NOK : E_OK;
			if (err == E_OK) {
				try {
					JSONObject root = new JSONObject(result);
					error = root.getString("error");
					if (SE_NOT_LOGGED_IN.equals(error)) {
						_doLogin();
						return;
					}
					err = (error.length() > 0) ? E_NOK : E_OK;
					if (err == E_OK) {
						// The payload is five comma-separated values: black territory, black dead,
						// white territory, white dead and neutral points.
						value = String.format("%s,%s,%s,%s,%s", root.getString("black_territory"), root.getString("black_dead"),
								root.getString("white_territory"), root.getString("white_dead"), root.getString("neutral"));
					} else {
						value = error;
					}
					_broadcast(CMD_GET_SCORE, err, value);
				} catch (JSONException ej) {
					// Reported as error, but the queue goes on
					_broadcast(CMD_GET_SCORE, E_NOK, _ctx.getString(R.string.err_parsing_json));
				}
			} else {
				value = error;
				_broadcast(CMD_GET_SCORE, E_NOK, value);
			}
			break;
		default:
			break;
		}
		if (err != E_OK) {
			synchronized (_q) {
				_q.clear();
			}
		} else {
			_nextAsyncCmd();
		}
	}

	private void _broadcast(int req, int err, String msg) {
		if (_eventListener != null) {
			_eventListener.onBroadcast(req, err, msg);
		}
	}

	/**
	 * Runs one request on its own thread. Its reply is always handled through _handleUrlResult.
	 */
	private class UrlTask implements Runnable {
		private int _req;
		private String _url;
		private boolean _getCookies;

		UrlTask(int req, String url, boolean getCookies) {
			_req = req;
			_url = url;
			_getCookies = getCookies;
		}

		@Override
		public void run() {
			_runUrl(_req, _url, _getCookies, true);
		}
	}

	/**
	 * Both URL getters use the server chosen by the last _readPrefs call.
	 */
	String getURL() {
		return ((_live ? DGS_LIVE_URL : DGS_DEV_URL) + DGS_PLAY_URL);
	}

	String getGameURLFmt() {
		return ((_live ? DGS_LIVE_URL : DGS_DEV_URL) + DGS_GAME_URL_FMT);
	}

	// Restores the stored move ids per game
	void restorePersistence() {
		SharedPreferences sp = _ctx.getSharedPreferences(PERSIST_SET, Context.MODE_PRIVATE);
		String tmp = sp.getString(P_MOVE_IDS, null);
		_moveIds.clear();
		if (tmp != null) {
			String[] move_ids = tmp.split(",");
			for (int i = 0; i < move_ids.length; i += 2) {
				if (i < move_ids.length - 1) {
					_moveIds.put(move_ids[i], move_ids[i + 1]);
				}
			}
		}
	}

	/**
	 * Writes every entry as "gid,moveid," in map order, which restorePersistence reads back in
	 * pairs.
	 */
	void storePersistence() {
		SharedPreferences.Editor spe = _ctx.getSharedPreferences(PERSIST_SET, Context.MODE_PRIVATE).edit();
		StringBuilder sb = new StringBuilder();
		for (String s : _moveIds.keySet()) {
			sb.append(s).append(',').append(_moveIds.get(s)).append(',');
		}
		spe.putString(P_MOVE_IDS, sb.toString());
		spe.apply();
	}

	/**
	 * Counts the lines that start with 'G' in the section that begins with "## G" and runs to the
	 * next "##". It returns 0 when there is no such section.
	 */
	private int _nGamesFromQuickStatus(String quickStatus) {
		int ret = 0;
		int idx = quickStatus.indexOf("## G");
		if (idx < 0) {
			return ret;
		}
		int idxEnd = quickStatus.indexOf("##", idx + 4);
		if (idxEnd < 0) {
			idxEnd = quickStatus.length();
		}
		String gs = quickStatus.substring(idx, idxEnd);

		String[] lines = gs.split("\n");
		for (String l : lines) {
			if (l != null && l.length() > 0 && l.charAt(0) == 'G') {
				++ret;
			}
		}
		return ret;
	}

	/**
	 * Runs on the calling thread and returns the number of games waiting. When the reply says the
	 * session has expired, it logs in, waits for that login thread and retries once with the new
	 * cookie.
	 */
	int getGamesWaiting() {
		_readPrefs();
		String url = String.format("%squick_status.php?version=2", (_live ? DGS_LIVE_URL : DGS_DEV_URL));
		String res = _runUrl(-1, url, false, false);
		if (res.contains("expired")) {
			// Waits for the login, so the retry sends the new cookie
			Thread login = _doLogin();
			if (login != null) {
				try {
					login.join();
				} catch (InterruptedException ignore) {
				}
			}
			res = _runUrl(-1, url, false, false);
		}
		if (res != null && res.length() != 0) {
			return _nGamesFromQuickStatus(res);
		} else {
			return 0;
		}
	}

	private void _setLastNgames(int ngames) {
		if (_ctx != null) {
			PreferenceManager.getDefaultSharedPreferences(_ctx).edit().putInt(ActSettings.S_LAST_NGAMES, ngames).apply();
		}
	}

	/**
	 * Lowers the stored count by one after a successful move or resign, and never below zero.
	 */
	private void _decLastNgames() {
		if (_ctx != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
			int ngames = sp.getInt(ActSettings.S_LAST_NGAMES, 0);
			if (ngames > 0) {
				sp.edit().putInt(ActSettings.S_LAST_NGAMES, ngames - 1).apply();
			}
		}
	}

	/**
	 * A login time of 0, meaning no login yet, always counts as expired. The login value is a flag
	 * character followed by "user|pass". For example "1bob|secret" selects the live server with
	 * user "bob" and password "secret". A flag other than '1' selects the development server.
	 */
	private void _readPrefs() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_ctx);
		long tlogin = sp.getLong(PrefLogin.S_TIME, 0);
		// Login older than one week
		if (System.currentTimeMillis() - tlogin > DateUtils.WEEK_IN_MILLIS) {
			resetLogin();
		}
		String login = sp.getString(PrefLogin.S_LOGIN, null);
		int idxSep;
		// A bar at index 1 or earlier would mean an empty user, and then the previous login data
		// is kept.
		if (login != null && login.length() > 1 && (idxSep = login.indexOf('|')) > 1) {
			_live = login.charAt(0) == '1';
			_user = login.substring(1, idxSep);
			_pass = login.substring(idxSep + 1);
		}
	}

	/**
	 * Reads the whole stream into memory, guesses its charset, and falls back to ISO-8859-1 when
	 * no charset is detected or the detected one is not supported.
	 */
	private String _readStream(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = is.read(buffer)) != -1) {
			baos.write(buffer, 0, length);
		}
		byte[] bytes = baos.toByteArray();
		if (_encDet == null) {
			_encDet = new UniversalDetector(null);
		} else {
			_encDet.reset();
		}
		_encDet.handleData(bytes, 0, bytes.length);
		_encDet.dataEnd();
		String detectedCharset = _encDet.getDetectedCharset();
		if (detectedCharset == null) {
			detectedCharset = "ISO-8859-1";
		}
		_encDet.reset();
		try {
			return baos.toString(detectedCharset);
		} catch (UnsupportedEncodingException e) {
			try {
				return baos.toString("ISO-8859-1");
			} catch (UnsupportedEncodingException e2) {
				return null;
			}
		}
	}
}

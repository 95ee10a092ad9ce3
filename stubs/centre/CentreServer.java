package centre;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the WAON centre server, which cannot be had: a small local HTTP server (JDK
 * HttpServer) that speaks the app's protocol so its code can run (see PROTOCOL.md).
 * POST /acs: MS932 form in, "k=v&k=v" MS932 out, answered from an in-memory record per card.
 * From its start it holds the sample member's card (SAMPLE_CARD, with a second phone) and lost card
 * (LOST_CARD, the only card reported lost), a JMB WAON member's card (JMB_CARD, state 03, more
 * premiums than a list page holds), and two JMB members (JMB_NO_FREE, JMB_NO_LINKED).
 * GET /rss (campaign feed), /change.txt, /reissue.txt, /point.txt (MS932 texts) and any other
 * /NAME as the file NAME of the data directory (the .img areas of 21110).
 */
public final class CentreServer {
	public static final int PORT = 18080;
	public static final String SAMPLE_PASSWORD = "pass1234";
	/** The sample member's card, the card the member lost (reissue), and a JMB WAON member's card. */
	public static final String SAMPLE_CARD = "6900123456789012", LOST_CARD = "6900000000000001",
			JMB_CARD = "6900987654321098";
	/** The model-change password the sample member issued for a new phone (18110/18120). */
	public static final String SAMPLE_MODEL_CHANGE_PASSWORD = "ABC123XYZ";
	/** JMB members: the sample member's, linked to no WAON; the JMB WAON member's, linked to JMB_CARD. */
	public static final String JMB_NO_FREE = "001234567", JMB_NO_LINKED = "009876543", JMB_PASSWORD = "abcd";
	static final Charset MS932 = Charset.forName("MS932");

	// charge_means codes of the trades this server records (12110); the data needs TRADE{code}.
	public static final String CREDIT_CHARGE = "122", POINT_CHARGE = "121", VALUE_DOWNLOAD = "150",
			NET_PAYMENT = "010", NET_REFUND = "020", AUTO_CHARGE = "123";
	// Error codes; checkResponse shows return_msg with any of them.
	static final String E_CARD = "KZMZ01", E_PWD = "KZMZ02", E_MATCH = "KZMZ03", E_STATE = "KZMZ04",
			E_ID = "KZMZ05", E_NUMBER = "KZMZD5", E_AUTH = "KZM914";
	// Requests answered without a registered card.
	static final List<String> OPEN = Arrays.asList("21110", "01120", "01150", "01140", "18110", "18120",
			"99130", "99140");
	static final String[] AREA_FILES = { "KXFB01.img", "KXFM01.img", "KXFC01.img", "KXFS01.img", "KXFT01.img" };
	static final int RAISED_BALANCE_LIMIT = 100000, RAISED_CHARGE_LIMIT = 50000;
	static final int DEPOSIT_LIMIT = 50000, DEPOSIT_UNIT = 500;

	/** One registered card: what the centre keeps about it. */
	public static class Card {
		public String type = "02", knjSname = "和音", knjName = "太郎", kanaSname = "ワオン", kanaName = "タロウ",
				birthday = "19800101", tel = "09000000000", mail = "taro@example.com", mailPermit = "01",
				pwdHash, jmbNo = "", securityCd, authStr, tel2;
		public int balanceLimit = 50000, chargeLimit = 30000, autoChargeLimit = 30000;
		public int points, deposited;
		public List<String[]> premiums = new ArrayList<>();     // {name, value}
		public List<String[]> pointHistory = new ArrayList<>(); // {date, name, points}, newest first
		public List<String[]> trades = new ArrayList<>();       // {date, charge_means, value}, newest first
		public String creditNo, validity, pendingCreditNo, pendingValidity, acSet = "0", acJudge, acAmount;
		public String modelChngPwd, reissueFrom;
		public boolean lost; // reported lost: card reissue (15110) takes it over
		public byte[] icInfo; // the last card image the app sent
	}

	/** A JMB member: the JMB password and the data 01140 prefills the registration with. */
	static class JmbMember {
		String pwd, knjSname, knjName, kanaSname, kanaName, birthday, tel, mail;

		JmbMember(Card c, String pwd) {
			this.pwd = pwd;
			knjSname = c.knjSname;
			knjName = c.knjName;
			kanaSname = c.kanaSname;
			kanaName = c.kanaName;
			birthday = c.birthday;
			tel = c.tel;
			mail = c.mail;
		}
	}

	static class Trade {
		String type, orderNo;
		int value;
		boolean done;
	}

	static class Fail extends Exception {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public String latestSoftVer = "x02.26.00";
	private final HttpServer server;
	private final File dataDir;
	private final int port;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Card> cards = new HashMap<>();
	private final Map<String, Trade> netTrades = new HashMap<>();
	private final List<String> numbers = new ArrayList<>();
	private final Map<String, String> locks = new HashMap<>();
	private final Map<String, JmbMember> jmbMembers = new HashMap<>();

	private CentreServer(int port, File dataDir) throws IOException {
		this.port = port;
		this.dataDir = dataDir;
		// The sample card's last image: 5,000 yen and 120 + 35 points.
		Card sample = addCard(SAMPLE_CARD, SAMPLE_PASSWORD);
		sample.icInfo = lastImage(5000, 120, 35);
		sample.modelChngPwd = SAMPLE_MODEL_CHANGE_PASSWORD;
		sample.tel2 = "0312345678";
		jmbMembers.put(JMB_NO_FREE, new JmbMember(sample, JMB_PASSWORD));
		// The card the sample member lost: its last image holds 3,000 yen and 200 + 100 points.
		Card lost = addCard(LOST_CARD, SAMPLE_PASSWORD);
		lost.premiums.clear();
		lost.points = 300;
		lost.icInfo = lastImage(3000, 200, 100);
		lost.lost = true;
		Card jmb = addCard(JMB_CARD, SAMPLE_PASSWORD);
		jmb.type = "03";
		jmb.jmbNo = JMB_NO_LINKED;
		jmb.knjName = "花子";
		jmb.kanaName = "ハナコ";
		jmb.birthday = "19850505";
		jmb.tel = "09011112222";
		jmb.mail = "hanako@example.com";
		for (int i = 1; i <= 11; i++)
			jmb.premiums.add(new String[] { "特典" + i, "10" });
		jmbMembers.put(JMB_NO_LINKED, new JmbMember(jmb, JMB_PASSWORD));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	public static CentreServer start(int port, File dataDir) throws IOException {
		return new CentreServer(port, dataDir);
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a card with the default record and the given password. */
	public synchronized Card addCard(String waonNo, String password) {
		Card c = new Card();
		c.pwdHash = sha1(password);
		c.securityCd = securityCode();
		c.points = 1200;
		c.premiums.add(new String[] { "ご利用特典", "500" });
		cards.put(waonNo, c);
		return c;
	}

	public synchronized Card card(String waonNo) {
		return cards.get(waonNo);
	}

	/** A net-payment trade (29110/27110/28110): type 01, 07, 08 (pay) or 10 (refund). */
	public synchronized void addTrade(String code, String type, int value) {
		Trade t = new Trade();
		t.type = type;
		t.value = value;
		t.orderNo = String.format("%010d", netTrades.size() + 1);
		netTrades.put(code, t);
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] body;
		int status = 200;
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if ("POST".equals(ex.getRequestMethod()) && "/acs".equals(path)) {
			Map<String, String> q = new LinkedHashMap<>();
			for (String kv : new String(ex.getRequestBody().readAllBytes(), MS932).split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), MS932));
			}
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : handle(q).entrySet())
				if (e.getValue() != null)
					sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			body = sb.toString().getBytes(MS932);
		} else if ("rss".equals(name)) {
			body = rss().getBytes("UTF-8");
		} else if (text(name) != null) {
			body = text(name).getBytes(MS932);
		} else if (!name.isEmpty() && new File(dataDir, name).isFile()) {
			body = Files.readAllBytes(new File(dataDir, name).toPath());
		} else {
			status = 404;
			body = new byte[0];
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	synchronized Map<String, String> handle(Map<String, String> q) {
		String id = q.getOrDefault("id", "");
		String waonNo = q.get("waon_no");
		Map<String, String> r = new LinkedHashMap<>();
		r.put("id", id);
		r.put("return_cd", "000000");
		try {
			if ("98110".equals(id) || "98120".equals(id)) {
				String n = token(16);
				numbers.add(n);
				r.put("reserve3", n);
				return r;
			}
			// The one-time number of 98110/98120 is good for one request.
			if (!"32110".equals(id) && !numbers.remove(q.get("reserve2")))
				throw new Fail(E_NUMBER, "通信の有効期限が切れました。もう一度操作してください。");
			Card c = cards.get(waonNo);
			byte[] ic = image(q.get("ic_info"));
			if (c != null && ic != null)
				c.icInfo = ic;
			if (c == null && !OPEN.contains(id))
				throw new Fail(E_CARD, "このWAONは登録されていません。");
			if (c != null && q.get("reserve1") != null && !"10110".equals(id) && !q.get("reserve1").equals(c.authStr))
				throw new Fail(E_AUTH, "ログインの有効期限が切れました。もう一度ログインしてください。");
			boolean locked = locks.remove(waonNo, id);
			answer(id, q, c, r);
			// A request locked by 99140, and a registration or takeover, changes the card: it runs a
			// FeliCa session that must leave the card as the app sent it (a card of a new phone,
			// not issued yet, is sent without ic_info).
			if (locked || Arrays.asList("99140", "99130", "01120", "01150", "18120").contains(id)) {
				r.put("surl", URLEncoder.encode("http://127.0.0.1:" + port + "/fsc/" + id, MS932));
				r.put("expect_ic_info", q.get("ic_info"));
			}
		} catch (Fail f) {
			r.put("return_cd", f.code);
			r.put("return_msg", f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			r.put("return_cd", E_MATCH);
			r.put("return_msg", "入力内容が正しくありません。");
		}
		return r;
	}

	private void answer(String id, Map<String, String> q, Card c, Map<String, String> r) throws Fail {
		String waonNo = q.get("waon_no");
		switch (id) {
		case "99140":
			locks.put(waonNo, q.get("lock_id"));
			break;
		case "99130":
			r.put("return_msg", "カード情報を更新しました。");
			break;
		case "21110":
			// The items of the member's type; a card with no member gets type 01, neither 02 nor 03.
			updateData(q, r, c == null ? "01" : c.type);
			break;
		case "10110":
			if (!q.getOrDefault("pwd", "").equalsIgnoreCase(c.pwdHash))
				throw new Fail(E_PWD, "パスワードが正しくありません。");
			c.authStr = token(32);
			r.put("client_auth_str", c.authStr);
			r.put("user_inf", userInf(c));
			break;
		case "32110":
			r.put("dl_enable_point_0", "" + c.points);
			r.put("dl_enable_point_1", "" + premiumTotal(c));
			break;
		case "01120":
		case "01150":
			if (cards.containsKey(waonNo))
				throw new Fail(E_STATE, "このWAONは既に登録されています。");
			c = new Card();
			c.type = "01120".equals(id) ? "02" : "03";
			personal(c, q);
			c.pwdHash = q.get("pwd");
			c.jmbNo = q.getOrDefault("jmb_no", "");
			c.securityCd = securityCode();
			c.icInfo = image(q.get("ic_info"));
			cards.put(waonNo, c);
			r.put("w_security_cd", c.securityCd);
			break;
		case "01140":
			String jmbNo = q.getOrDefault("jmb_no", "");
			JmbMember member = jmbMembers.get(jmbNo);
			if (member == null || !member.pwd.equals(q.get("jmb_pwd")))
				throw new Fail(E_MATCH, "JMB番号またはJMBのパスワードが正しくありません。");
			r.put("jmb_no", jmbNo);
			r.put("jmb_kanji_sei", member.knjSname);
			r.put("jmb_kanji_mei", member.knjName);
			r.put("jmb_kana_sei", member.kanaSname);
			r.put("jmb_kana_mei", member.kanaName);
			r.put("jmb_bdt", member.birthday);
			r.put("jmb_tel_no", member.tel);
			r.put("jmb_mob_add_local_part", member.mail.replaceAll("@.*", ""));
			if (member.mail.contains("@"))
				r.put("jmb_mob_add_domain_part", member.mail.replaceAll(".*@", ""));
			break;
		case "01160":
			// A link is pending only for a record with a JMB number. A JMB number links to one JMB
			// WAON only: link state 3 (refused) makes the app cancel the new registration with 20150.
			if (c.jmbNo.isEmpty())
				throw new Fail(E_STATE, "連携を待っているJMB番号がありません。");
			for (Card k : cards.values())
				if (k != c && "03".equals(k.type) && c.jmbNo.equals(k.jmbNo)) {
					r.put("jmb_lnk_st", "3");
					throw new Fail(E_STATE, "このJMB番号は他のWAONと連携しています。");
				}
			r.put("w_security_cd", c.securityCd);
			r.put("jmb_no", c.jmbNo);
			break;
		case "20110":
		case "20150":
			cards.remove(waonNo);
			break;
		case "13110":
			if (!q.getOrDefault("pre_pwd", "").equalsIgnoreCase(c.pwdHash))
				throw new Fail(E_PWD, "現在のパスワードが正しくありません。");
			c.pwdHash = q.get("new_pwd");
			break;
		case "14110":
			personal(c, q);
			r.put("user_inf", userInf(c));
			break;
		case "19120":
		case "19110":
			if (!c.birthday.equals(q.get("birthday")) || !c.tel.equals(q.get("tel_no")))
				throw new Fail(E_MATCH, "生年月日または電話番号が登録内容と一致しません。");
			if ("19110".equals(id))
				c.pwdHash = q.get("new_pwd");
			break;
		case "31110":
		case "31120":
			if (c.balanceLimit >= RAISED_BALANCE_LIMIT && c.chargeLimit >= RAISED_CHARGE_LIMIT)
				throw new Fail(E_STATE, "上限額は既に引き上げられています。");
			if ("31110".equals(id)) {
				r.put("chng_bef_balance_limit", "" + c.balanceLimit);
				r.put("chng_bef_charge_limit", "" + c.chargeLimit);
				r.put("chng_aft_balance_limit", "" + Math.max(c.balanceLimit, RAISED_BALANCE_LIMIT));
				r.put("chng_aft_charge_limit", "" + Math.max(c.chargeLimit, RAISED_CHARGE_LIMIT));
				break;
			}
			c.balanceLimit = Math.max(c.balanceLimit, RAISED_BALANCE_LIMIT);
			c.chargeLimit = Math.max(c.chargeLimit, RAISED_CHARGE_LIMIT);
			r.put("user_inf", userInf(c));
			break;
		case "17110":
			c.modelChngPwd = token(9);
			r.put("model_chng_pwd", c.modelChngPwd);
			break;
		case "18110":
		case "18120":
			Card old = null;
			for (Card k : cards.values())
				if (k.modelChngPwd != null && k.modelChngPwd.equalsIgnoreCase(q.get("model_chng_pwd"))
						&& k.kanaSname.equals(q.get("kana_sname")) && k.kanaName.equals(q.get("kana_name"))
						&& k.birthday.equals(q.get("birthday")) && k.tel.equals(q.get("tel_no")))
					old = k;
			if (old == null)
				throw new Fail(E_MATCH, "機種変更パスワードまたはご本人さま情報が正しくありません。");
			if ("18110".equals(id)) {
				r.put("waon_bl", "" + purse(old.icInfo));
				r.put("waon_point_bl", "" + (pocket(old.icInfo, 0) + pocket(old.icInfo, 3)));
				r.put("ap_type", old.type);
			} else {
				// The record moves to the card of the new phone.
				cards.values().remove(old);
				old.modelChngPwd = null;
				old.authStr = null;
				cards.put(waonNo, old);
			}
			break;
		case "15110":
			Card lost = cards.get(q.get("old_waon_no"));
			if (lost != null && !lost.lost)
				throw new Fail(E_STATE, "紛失の届けがないWAONは再発行できません。");
			if (lost == null || lost == c || !lost.knjSname.equals(q.get("knj_sname"))
					|| !lost.knjName.equals(q.get("knj_name")) || !lost.kanaSname.equals(q.get("kana_sname"))
					|| !lost.kanaName.equals(q.get("kana_name")) || !lost.birthday.equals(q.get("birthday")))
				throw new Fail(E_MATCH, "旧WAONの情報が登録内容と一致しません。");
			c.reissueFrom = q.get("old_waon_no");
			break;
		case "16110":
		case "16120":
			Card from = c.reissueFrom == null ? null : cards.get(c.reissueFrom);
			if (from == null)
				throw new Fail(E_STATE, "再発行の受付がありません。");
			if ("16110".equals(id)) {
				r.put("dl_valid_value_val", "" + purse(from.icInfo));
				r.put("pt_rem_val_pckt1", "" + pocket(from.icInfo, 0));
				r.put("pt_rem_val_pckt2", "" + pocket(from.icInfo, 3));
			} else {
				c.points += from.points;
				c.premiums.addAll(from.premiums);
				cards.remove(c.reissueFrom);
				c.reissueFrom = null;
			}
			break;
		case "02120":
			c.pendingCreditNo = q.get("credit_no");
			c.pendingValidity = q.get("validity_term");
			r.put("user_inf", "TEL1=" + c.tel + ";TELTYPE1=1" + (c.tel2 == null ? "" : ";TEL2=" + c.tel2 + ";TELTYPE2=2"));
			break;
		case "02130":
		case "02140":
			if (c.pendingCreditNo == null)
				throw new Fail(E_STATE, "クレジットカードの申込がありません。");
			break;
		case "02180":
		case "03180":
			if (c.pendingCreditNo == null || !c.pendingCreditNo.equals(q.get("credit_no")))
				throw new Fail(E_STATE, "クレジットカードの申込がありません。");
			c.creditNo = c.pendingCreditNo;
			c.validity = c.pendingValidity;
			c.pendingCreditNo = c.pendingValidity = null;
			autoCharge(c, q);
			break;
		case "02160":
			c.creditNo = q.get("credit_no");
			c.validity = q.get("validity_term");
			autoCharge(c, q);
			break;
		case "04110":
			if (c.creditNo == null)
				throw new Fail(E_STATE, "クレジットカードが登録されていません。");
			autoCharge(c, q);
			break;
		case "05110":
		case "05150":
			c.creditNo = c.validity = null;
			c.acSet = "0";
			c.acJudge = c.acAmount = null;
			break;
		case "03160":
			if (c.creditNo == null)
				throw new Fail(E_STATE, "クレジットカードが登録されていません。");
			String no = c.creditNo;
			r.put("reserve1", "************" + no.substring(Math.max(0, no.length() - 4)));
			String v = c.validity == null ? "" : c.validity;
			r.put("reserve2", v.length() >= 4 ? v.substring(0, 2) + "/" + v.substring(2) : v);
			break;
		case "06110":
			if (c.creditNo == null)
				throw new Fail(E_STATE, "クレジットカードが登録されていません。");
			int credit = number(q, "charge_val");
			if (credit > c.chargeLimit)
				throw new Fail(E_STATE, "1回のチャージ上限額を超えています。");
			charge(c, CREDIT_CHARGE, credit);
			break;
		case "07110":
			int pointCharge = number(q, "charge_val");
			if (c.icInfo != null && pointCharge > pocket(c.icInfo, 0) + pocket(c.icInfo, 3))
				throw new Fail(E_STATE, "WAONポイントが不足しています。");
			charge(c, POINT_CHARGE, pointCharge);
			break;
		case "09110":
			r.put("dl_enable_point_0", "" + c.points);
			r.put("dl_nearest_point", "" + c.points);
			break;
		case "09120":
			int dl = number(q, "dl_point");
			if (dl > c.points)
				throw new Fail(E_STATE, "ダウンロードできるポイントが不足しています。");
			c.points -= dl;
			c.pointHistory.add(0, new String[] { format("yyyy/MM/dd", new Date()), "WAONポイントダウンロード", "" + dl });
			r.put("dl_enable_point_0", "" + c.points);
			break;
		case "11110":
			page(r, c.pointHistory, number(q, "page_no"), "occur_date", "premium_pro_name", "dl_enable_point");
			break;
		case "30110":
			r.put("dl_enable_point_0", "" + premiumTotal(c));
			break;
		case "30150":
			page(r, c.premiums, number(q, "page_no"), "premium_pro_name", "dl_enable_point");
			break;
		case "30120":
			int want = number(q, "dl_point");
			if (want > premiumTotal(c))
				throw new Fail(E_STATE, "受け取れるバリューが不足しています。");
			charge(c, VALUE_DOWNLOAD, want);
			for (int left = want; left > 0;) {
				int have = Integer.parseInt(c.premiums.get(0)[1]);
				if (have <= left)
					c.premiums.remove(0);
				else
					c.premiums.get(0)[1] = "" + (have - left);
				left -= have;
			}
			break;
		case "12110":
			if (c.trades.isEmpty())
				throw new Fail(E_STATE, "利用履歴がありません。");
			page(r, c.trades, number(q, "page_no"), "trade_date", "charge_means", "use_val");
			break;
		case "26110":
			r.put("min_dep_rate", "" + DEPOSIT_UNIT);
			r.put("srv_dep_point", "" + c.deposited);
			r.put("dep_enable_point", "" + (DEPOSIT_LIMIT - c.deposited));
			Calendar end = Calendar.getInstance();
			end.add(Calendar.MONTH, 2);
			end.set(Calendar.DAY_OF_MONTH, 0);
			r.put("apply_lmt_day", format("yyyy/MM/dd", end.getTime()));
			break;
		case "26120":
			int dep = number(q, "dep_point_point");
			if (dep > DEPOSIT_LIMIT - c.deposited || dep % DEPOSIT_UNIT != 0)
				throw new Fail(E_STATE, "預け入れできるポイント数を超えています。");
			c.deposited += dep;
			break;
		case "29110":
		case "27110":
		case "28110":
			Trade t = netTrades.get(q.get("trade_auth_code"));
			if (t == null || t.done)
				throw new Fail(E_STATE, t == null ? "お取引が見つかりません。" : "このお取引は処理済みです。");
			int balance = purse(c.icInfo);
			boolean refund = "10".equals(t.type);
			int chargeVal = "07".equals(t.type) || "08".equals(t.type) ? (Math.max(0, t.value - balance) + 999) / 1000 * 1000 : 0;
			int after = balance + chargeVal + (refund ? t.value : -t.value);
			if (after < 0)
				throw new Fail(E_STATE, "WAON残高が不足しています。");
			if ("29110".equals(id)) {
				r.put("trade_aft_rem_val", "" + after);
				r.put("order_no", t.orderNo);
			} else {
				t.done = true;
				if (chargeVal > 0)
					trade(c, AUTO_CHARGE, chargeVal);
				trade(c, refund ? NET_REFUND : NET_PAYMENT, t.value);
			}
			if ("28110".equals(id)) {
				r.put("cancel_val", "" + t.value);
			} else {
				r.put("trade_val", "" + t.value);
				r.put("charge_val", "" + chargeVal);
				r.put("trade_type", t.type);
			}
			break;
		default:
			throw new Fail(E_ID, "この要求には対応していません。(" + id + ")");
		}
	}

	// 21110: the packaged data of dataDir that differs from the versions the app sent; the items
	// area (KXFZ01.dat) as of the given type: its EMM_FILE_TYPE and its version's type digits.
	private void updateData(Map<String, String> q, Map<String, String> r, String type) {
		r.put("soft_ver_result", latestSoftVer.equals(q.get("soft_ver")) ? "00" : "01");
		String dat = datText();
		if (dat != null) {
			dat = dat.replaceFirst("^(DEFINITION_AREA_VERSION=\\d)\\d\\d", "$1" + type)
					.replaceFirst("(?m)^EMM_FILE_TYPE=.*", "EMM_FILE_TYPE=" + type);
			if (!dat.startsWith("DEFINITION_AREA_VERSION=" + q.get("ini_ver")))
				r.put("ini_file_inf", dat.replace("\r", "").replace('\n', ';'));
		}
		for (int i = 1; i <= AREA_FILES.length; i++) {
			File f = new File(dataDir, AREA_FILES[i - 1]);
			try {
				if (f.isFile() && !new String(Files.readAllBytes(f.toPath()), 0, 5, MS932).equals(q.get("image_ver" + i)))
					r.put("image" + i + "_dl_url", "http://127.0.0.1:" + port + "/" + f.getName());
			} catch (IOException e) {
				// an unreadable area is not offered
			}
		}
	}

	private String datText() {
		try {
			return new String(Files.readAllBytes(new File(dataDir, "KXFZ01.dat").toPath()), MS932);
		} catch (IOException e) {
			return null;
		}
	}

	// Rows per centre list page: the data's CENTER_TRADE_DISP_NUM, as the app shows them.
	private int pageSize() {
		String dat = datText();
		if (dat != null)
			for (String line : dat.split("\r?\n"))
				if (line.startsWith("CENTER_TRADE_DISP_NUM="))
					return Integer.parseInt(line.substring(22).trim());
		return 5;
	}

	private void page(Map<String, String> r, List<String[]> rows, int pageNo, String... keys) {
		int size = pageSize(), from = pageNo * size;
		for (int i = 0; i < size && from + i < rows.size(); i++)
			for (int k = 0; k < keys.length; k++)
				r.put(keys[k] + "_" + i, rows.get(from + i)[k]);
		r.put("next_flg", from + size < rows.size() ? "1" : "0");
	}

	private static void personal(Card c, Map<String, String> q) {
		c.knjSname = q.getOrDefault("knj_sname", "");
		c.knjName = q.getOrDefault("knj_name", "");
		c.kanaSname = q.getOrDefault("kana_sname", "");
		c.kanaName = q.getOrDefault("kana_name", "");
		c.birthday = q.getOrDefault("birthday", "");
		c.tel = q.getOrDefault("tel_no", "");
		c.mail = q.getOrDefault("mail_add_mobile", "");
		c.mailPermit = q.getOrDefault("mail_permit", "");
	}

	private static void autoCharge(Card c, Map<String, String> q) {
		c.acSet = q.get("ac_set");
		c.acJudge = q.get("ac_judge_amount");
		c.acAmount = q.get("ac_amount");
	}

	// The ConfigStore lookup table; entries without a value are left out.
	private static String userInf(Card c) {
		String[] kv = { "SBSCRBR_KNJ_SNAME", c.knjSname, "SBSCRBR_KNJ_NAME", c.knjName,
				"SBSCRBR_KNA_SNAME", c.kanaSname, "SBSCRBR_KNA_NAME", c.kanaName, "BIRTHDAY", c.birthday,
				"MOBILE_TEL_NO_REF", c.tel, "MAIL_ADD_MOBILE", c.mail, "MAIL_PERMIT_DIV", c.mailPermit,
				"REM_VAL_LMT", "" + c.balanceLimit, "T1_CHRG_LMT", "" + c.chargeLimit,
				"T1_AC_LMT", "" + c.autoChargeLimit, "SCRTY_CD", c.securityCd, "JMB_NO", c.jmbNo };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null && !kv[i + 1].isEmpty())
				sb.append(sb.length() > 0 ? ";" : "").append(kv[i]).append('=').append(kv[i + 1]);
		return sb.toString();
	}

	// A charge to the card: within the balance limit, and recorded for 12110.
	private static void charge(Card c, String means, int value) throws Fail {
		if (purse(c.icInfo) + value > c.balanceLimit)
			throw new Fail(E_STATE, "チャージ後の残高が上限額を超えます。");
		trade(c, means, value);
	}

	private static void trade(Card c, String means, int value) {
		c.trades.add(0, new String[] { format("yyyy/MM/dd HH:mm", new Date()), means, "" + value });
	}

	private static int premiumTotal(Card c) {
		int sum = 0;
		for (String[] p : c.premiums)
			sum += Integer.parseInt(p[1]);
		return sum;
	}

	private static int number(Map<String, String> q, String key) throws Fail {
		try {
			return Integer.parseInt(q.get(key));
		} catch (NumberFormatException e) {
			throw new Fail(E_MATCH, "入力内容が正しくありません。(" + key + ")");
		}
	}

	// ic_info: the 11 service blocks (640 bytes) in FelicaCard.serviceBlocks order, hex.
	private static byte[] image(String hex) {
		if (hex == null || hex.length() != 1280)
			return null;
		byte[] b = new byte[640];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	/** A card image holding a balance and two point pockets (as purse and pocket read them). */
	public static byte[] lastImage(int balance, int pocket1, int pocket2) {
		byte[] b = new byte[640];
		for (int i = 0; i < 4; i++)
			b[384 + i] = (byte) (balance >> (8 * i));
		for (int i = 0; i < 3; i++) {
			b[434 - i] = (byte) (pocket1 >> (8 * i));
			b[437 - i] = (byte) (pocket2 >> (8 * i));
		}
		return b;
	}

	// Balance: the purse value of service 0x6817 (block 24 of the image), little-endian.
	private static int purse(byte[] b) {
		return b == null ? 0 : (b[384] & 255) | (b[385] & 255) << 8 | (b[386] & 255) << 16 | b[387] << 24;
	}

	// Point pockets: signed 24-bit big-endian at bytes 0 and 3 of service 0x684B block 0 (block 27).
	private static int pocket(byte[] b, int at) {
		return b == null ? 0 : b[432 + at] << 16 | (b[433 + at] & 255) << 8 | (b[434 + at] & 255);
	}

	// The app's password hash (InputValidator.sha1Hex): SHA-1 of the upper-cased MS932 text.
	static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toUpperCase().getBytes(MS932)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String token(int length) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < length)
			sb.append("0123456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(random.nextInt(34)));
		return sb.toString();
	}

	private String securityCode() {
		return String.format("%04d", random.nextInt(10000));
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.JAPAN).format(date);
	}

	// Campaign feed, RSS 2.0 with the app's <cp> element; pubDate as IcCardClient.getDateFormat.
	private String rss() {
		SimpleDateFormat pub = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		pub.setTimeZone(TimeZone.getTimeZone("GMT"));
		String[][] items = { { "waon", "WAONチャージキャンペーン" }, { "jmb", "JMBマイル積算キャンペーン" },
				{ "common", "WAONポイント2倍デー" } };
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>キャンペーン情報</title><link>http://127.0.0.1:" + port + "/rss</link><description>キャンペーン情報</description>\n");
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < items.length; i++) {
			Date start = day.getTime();
			day.add(Calendar.DATE, 30);
			sb.append("<item><cp>").append(items[i][0]).append("</cp><title>").append(items[i][1])
					.append("</title><pubDate>").append(pub.format(start)).append("</pubDate><description>")
					.append(format("yyyy年M月d日まで", day.getTime())).append("</description><link>http://127.0.0.1:")
					.append(port).append("/campaign/").append(items[i][0]).append(".html</link></item>\n");
			day.add(Calendar.DATE, -37);
		}
		return sb.append("</channel></rss>\n").toString();
	}

	private static String text(String name) {
		switch (name) {
		case "change.txt":
			return "機種変更について\n機種変更の前に、旧機種で機種変更パスワードを発行してください。\n"
					+ "新機種では、そのパスワードとご本人さま情報を入力するとWAONの残高とポイントを引き継げます。\n";
		case "reissue.txt":
			return "WAONの再発行について\n紛失したWAONの番号とご本人さま情報を入力すると、\n"
					+ "旧WAONの残高とポイントを新しいWAONへ移せます。\n";
		case "point.txt":
			return "WAONポイントの預け入れについて\n預け入れたポイントは、申請期限までに交換の申請ができます。\n";
		default:
			return null;
		}
	}

	/** Starts the stand-in alone: CentreServer DATA_DIR [WAON_NO...] (each card with SAMPLE_PASSWORD). */
	public static void main(String[] args) throws IOException {
		CentreServer s = start(PORT, new File(args.length > 0 ? args[0] : "src/main/assets"));
		for (int i = 1; i < args.length; i++)
			s.addCard(args[i], SAMPLE_PASSWORD);
		System.out.println("centre stand-in on http://127.0.0.1:" + PORT + "/acs");
	}
}

#!/usr/bin/env python3
"""Writes the packaged data areas the app reads (AreaDataStore) into src/main/assets.

Stand-in data made for this project: placeholder items, labels, texts and small solid-colour
PNG bitmaps (layouts as described in /work/shared/ASSETS.md). Standard library only.
Run: python3 tools/make_assets.py
"""
import colorsys
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ASSETS = os.path.join(HERE, "..", "src", "main", "assets")

# Area versions: a digit, the type "02", a two-digit revision. Start-up resets an area whose
# stored version is older, and calls 21110 while an area is "30000"; the revisions are above
# the limits of AreaDataStore.isSupportedVersion ("0219") and isSupportedVersionForType ("0202").
ITEM_VERSION = "20220"
IMAGE_VERSION = "20210"

SERVER = "http://127.0.0.1:18080/"

# ---------------------------------------------------------------------------------------------
# Area 0: items (KEY=VALUE, MS932). No value may hold ';' or '&' (the 21110 reply carries this
# text as ini_file_inf with ';' between lines).
# ---------------------------------------------------------------------------------------------
ITEMS = [
    ("DEFINITION_AREA_VERSION", ITEM_VERSION),
    ("EMM_FILE_TYPE", "02"),
    ("SYSTEM_CODE", "0xFE00"),
    # network and card timeouts
    ("TIMEOUT_POST", "10000"),                # ms
    ("WAON_CARD_WAIT_TIMEOUT", "30"),         # s
    ("WAON_CARD_RESULT_TIMEOUT", "60"),       # s
    # URLs (centre-server stand-in)
    ("INQUIRY_TEL_URL", SERVER + "inquiry.html"),
    ("FAQ_SITE_URL", SERVER + "faq.html"),
    ("SERVICE_RULE_SITE_URL", SERVER + "rule.html"),
    ("SERVICE_RULE_JAL_SITE_URL", SERVER + "rule_jal.html"),
    ("POINT_TEXT_URL", SERVER + "point.txt"),
    ("CHANGE_TEXT_URL", SERVER + "change.txt"),
    ("REISSUE_TEXT_URL", SERVER + "reissue.txt"),
    ("JAL_MOBILE_SITE_URL", SERVER + "jmb.html"),
    ("JAL_APL_DL_URL", SERVER + "jal_app.html"),
    ("HANDLING_URL_ANDROID_STR", SERVER + "handling.html"),
    ("UPDATE_URL_ANDROID", SERVER + "update.html"),
    ("CAMPAIGN_INFO_URL", SERVER + "rss"),
    # credit card rules (KMG507)
    ("WEB_CREDIT_LIST_TITLE", "ご利用いただけるクレジットカード"),
    ("WEB_CREDIT_LIST_ITEM", "カード会社の一覧"),
    ("WEB_CREDIT_LIST_URL", SERVER + "credit_list.html"),
    ("WEB_CREDIT_RULE_NUM", "2"),
    ("WEB_CREDIT_RULE_ITEM1", "クレジットチャージ利用規約"),
    ("WEB_CREDIT_RULE_URL1", SERVER + "credit_rule1.html"),
    ("WEB_CREDIT_RULE_ITEM2", "オートチャージ利用規約"),
    ("WEB_CREDIT_RULE_URL2", SERVER + "credit_rule2.html"),
    # service rules (KMG000)
    ("WEB_ACS_SERVICE_RULE_NUM", "2"),
    ("WEB_ACS_SERVICE_RULE_ITEM1", "WAON会員規約"),
    ("WEB_ACS_SERVICE_RULE_URL1", SERVER + "acs_rule1.html"),
    ("WEB_ACS_SERVICE_RULE_ITEM2", "個人情報の取り扱い"),
    ("WEB_ACS_SERVICE_RULE_URL2", SERVER + "acs_rule2.html"),
    ("WEB_JAL_SERVICE_RULE_NUM", "2"),
    ("WEB_JAL_SERVICE_RULE_ITEM1", "JMB WAON会員規約"),
    ("WEB_JAL_SERVICE_RULE_URL1", SERVER + "jal_rule1.html"),
    ("WEB_JAL_SERVICE_RULE_ITEM2", "個人情報の取り扱い(JMB)"),
    ("WEB_JAL_SERVICE_RULE_URL2", SERVER + "jal_rule2.html"),
    # balance-limit rules (KMGL00)
    ("WEB_BALANCE_MAX_CHNG_RULE_NUM", "1"),
    ("WEB_BALANCE_MAX_CHNG_RULE_TITLE1", "残高上限変更の規約"),
    ("WEB_BALANCE_MAX_CHNG_RULE_URL1", SERVER + "limit_rule1.html"),
    # choice labels and codes
    ("AUTOCHARGE_ON_STR", "利用する"),
    ("AUTOCHARGE_ON_CODE", "1"),
    ("AUTOCHARGE_OFF_STR", "利用しない"),
    ("AUTOCHARGE_OFF_CODE", "0"),
    ("MAIL_PERMITOK_STR", "受け取る"),
    ("MAIL_PERMITOK_CODE", "1"),
    ("MAIL_PERMITNG_STR", "受け取らない"),
    ("MAIL_PERMITNG_CODE", "0"),
    ("RELATIONSHIP_FATHER_STR", "父"),
    ("RELATIONSHIP_MOTHER_STR", "母"),
    ("RELATIONSHIP_GRANDFATHER_STR", "祖父"),
    ("RELATIONSHIP_GRANDMOTHER_STR", "祖母"),
    ("RELATIONSHIP_OTHER_STR", "その他"),
    ("IVR_PHONE_NUMBER", "0120-000-000"),
    # input limits (lengths are MS932 bytes)
    ("INCHK_KNJSNAME_DIGIT_MAX", "20"),
    ("INCHK_KNJNAME_DIGIT_MAX", "20"),
    ("INCHK_KANASNAME_DIGIT_MAX", "20"),
    ("INCHK_KANANAME_DIGIT_MAX", "20"),
    ("INCHK_BIRTHDAY_DIGIT_CONST", "8"),
    ("INCHK_BIRTHDAY_STARTYEAR", "1900"),
    ("INCHK_AGE_MIN", "16"),
    ("INCHK_TELNO_DIGIT_MAX", "11"),
    ("INCHK_MAILADR_DIGIT_MAX", "64"),
    ("INCHK_PWD_DIGIT_MIN", "4"),
    ("INCHK_PWD_DIGIT_MAX2", "8"),
    ("INCHK_KSHPWD_DIGIT_CONST", "9"),
    ("INCHK_SECURITY_DIGIT_CONST", "3"),
    ("INCHK_YUKO_DIGIT_CONST", "4"),
    ("INCHK_CREDITNO_DIGIT_CONST", "16"),
    ("INCHK_WAONNO_DIGIT_CONST", "16"),
    ("INCHK_AUTH_CD_CONST", "4"),
    ("INCHK_CREDITCHARGE_DIGIT_MAX", "2"),
    ("INCHK_WAONDOWN_DIGIT_MAX", "2"),
    ("INCHK_POINTDOWN_DIGIT_MAX", "3"),
    ("INCHK_POINT_EXCHANGE_MAX", "6"),
    ("INCHK_ACJUDGEAMOUNT_MAX", "2"),
    ("INCHK_ACAMOUNT_DIGIT_MAX", "2"),
    ("INCHK_JMB_NO_DIGIT_MIN", "7"),
    ("INCHK_JMB_NO_DIGIT_MAX", "9"),
    ("INCHK_JMB_PWD_DIGIT_MIN", "4"),
    ("INCHK_JMB_PWD_DIGIT_MAX2", "6"),
    # amounts (yen or points)
    ("AUTO_CHARGE_MIN", "1000"),
    ("WAON_BALANCE_MIN", "1000"),
    ("T1_AC_LMT", "50000"),
    ("DL_ENABLE_VALUE_UNIT", "100"),
    ("DL_ENABLE_POINT_UNIT", "100"),
    ("DL_POINT_TOTAL", "100000"),
    ("POINT_DL_MAX", "10000"),
    ("POINT_GIFT_MAX", "100000"),
    # lists
    ("TRADE_DISP_NUM", "3"),
    ("CENTER_TRADE_DISP_NUM", "10"),
    # campaign telop (RSS)
    ("CAMPAIGN_INFO_DISP_LIMIT", "10"),
    ("CAMPAIGN_TELOP_SPEED", "10"),
    ("CAMPAIGN_TELOP_COUNT_LIMIT", "5"),
    ("CAMPAIGN_TELOP_CHAR_LIMIT", "30"),
    ("CAMPAIGN_TELOP_OVER_MARK", "..."),
    ("CAMPAIGN_TELOP_SPACE", "\u3000／\u3000"),
    # widget
    ("WGT_IC_ERROR", "カードを読み取れませんでした"),
    ("WGT_IC_DISP_SEC", "5"),
    ("WGT_SCHED_TERM_SEC_SCCSESS", "7"),      # days (WidgetCenterInquiry.isDateExpired)
    ("WGT_SCHED_TERM_SEC_FAIL", "1"),         # days
    ("WGT_CENTER_NOTICE_TAP_LIMIT_SECONDS", "60"),
]

# History codes: TRADE{kind two digits}{means} = flag,label,TRADE_UNIT number,amount index
# (0 = first amount, 1 = second amount). Flag 1 splits one record into the two codes named in
# fields 1 and 2. Codes read from the card are kind 01/02/12/13/15 with means 0-3; the centre's
# charge_means_N use the same codes.
TRADE_UNITS = [("TRADE_UNIT1", "+"), ("TRADE_UNIT2", "-")]
TRADE_KINDS = [
    ("01", ["支払", "支払", "支払", "支払"], "2", "0"),
    ("02", ["支払取消", "支払取消", "支払取消", "支払取消"], "1", "0"),
    ("12", ["現金チャージ", "ポイントチャージ", "クレジットチャージ", "オートチャージ"], "1", "1"),
    ("15", ["バリューダウンロード", "バリューダウンロード", "ポイントダウンロード",
            "ポイントダウンロード"], "1", "1"),
]
TRADES = []
for kind, labels, unit, idx in TRADE_KINDS:
    for means, label in enumerate(labels):
        TRADES.append(("TRADE%s%d" % (kind, means), "0,%s,%s,%s" % (label, unit, idx)))
for means in range(4):
    # auto-charge made during a payment: one record, two rows
    TRADES.append(("TRADE13%d" % means, "1,010,123,0"))

MESSAGES = [
    ("KMMZ01", "漢字の姓を入力してください。"),
    ("KMMZ02", "漢字の名を入力してください。"),
    ("KMMZ03", "カナの姓を入力してください。"),
    ("KMMZ04", "カナの名を入力してください。"),
    ("KMMZ07", "漢字の姓が長すぎます。"),
    ("KMMZ08", "漢字の名が長すぎます。"),
    ("KMMZ09", "カナの姓が長すぎます。"),
    ("KMMZ0A", "カナの名が長すぎます。"),
    ("KMMZ0R", "漢字の姓に使えない文字があります。"),
    ("KMMZ0S", "漢字の名に使えない文字があります。"),
    ("KMMZ0T", "カナの姓に使えない文字があります。"),
    ("KMMZ0U", "カナの名に使えない文字があります。"),
    ("KMMZ0B", "生年月日を入力してください。"),
    ("KMMZ0C", "生年月日は8桁で入力してください。"),
    ("KMMZ0D", "生年月日は数字で入力してください。"),
    ("KMMZ0E", "生年月日が受け付けられる範囲にありません。"),
    ("KMMZ0F", "生年月日の月または日が正しくありません。"),
    ("KMMZ0G", "電話番号を入力してください。"),
    ("KMMZ0H", "電話番号の桁数が正しくありません。"),
    ("KMMZ0I", "電話番号は数字で入力してください。"),
    ("KMMZ0M", "パスワードを入力してください。"),
    ("KMMZ6K", "パスワードは英数字で入力してください。"),
    ("KMMZ6L", "パスワードの桁数が正しくありません。"),
    ("KMMZ0O", "確認用のパスワードを入力してください。"),
    ("KMMZ6M", "確認用のパスワードは英数字で入力してください。"),
    ("KMMZ6N", "確認用のパスワードの桁数が正しくありません。"),
    ("KMMZ0Q", "パスワードと確認用のパスワードが一致しません。"),
    ("KMMZ23", "現在のパスワードを入力してください。"),
    ("KMMZ6O", "現在のパスワードは英数字で入力してください。"),
    ("KMMZ6P", "現在のパスワードの桁数が正しくありません。"),
    ("KMMZ25", "新しいパスワードを入力してください。"),
    ("KMMZ6Q", "新しいパスワードは英数字で入力してください。"),
    ("KMMZ6R", "新しいパスワードの桁数が正しくありません。"),
    ("KMMZ27", "確認用の新しいパスワードを入力してください。"),
    ("KMMZ6S", "確認用の新しいパスワードは英数字で入力してください。"),
    ("KMMZ6T", "確認用の新しいパスワードの桁数が正しくありません。"),
    ("KMMZ2A", "新しいパスワードが現在のパスワードと同じです。"),
    ("KMMZ29", "新しいパスワードと確認用のパスワードが一致しません。"),
    ("KMMZ2H", "機種変更用パスワードを入力してください。"),
    ("KMMZ2I", "機種変更用パスワードの桁数が正しくありません。"),
    ("KMMZ2J", "機種変更用パスワードは英数字で入力してください。"),
    ("KMMZ2E", "WAON番号を入力してください。"),
    ("KMMZ2F", "WAON番号の桁数が正しくありません。"),
    ("KMMZ2G", "WAON番号は数字で入力してください。"),
    ("KMMZ0V", "クレジットカード番号を入力してください。"),
    ("KMMZ0W", "クレジットカード番号は数字で入力してください。"),
    ("KMMZ0X", "クレジットカード番号の桁数が正しくありません。"),
    ("KMMZ0Y", "有効期限を入力してください。"),
    ("KMMZ0Z", "有効期限の桁数が正しくありません。"),
    ("KMMZ10", "有効期限は数字で入力してください。"),
    ("KMMZ11", "セキュリティコードを入力してください。"),
    ("KMMZ12", "セキュリティコードの桁数が正しくありません。"),
    ("KMMZ13", "セキュリティコードは数字で入力してください。"),
    ("KMMZ75", "認証番号を入力してください。"),
    ("KMMZ76", "認証番号の桁数が正しくありません。"),
    ("KMMZ77", "認証番号は数字で入力してください。"),
    ("KMMZ6B", "JMB番号を入力してください。"),
    ("KMMZ6C", "JMB番号の桁数が正しくありません。"),
    ("KMMZ6D", "JMB番号は数字で入力してください。"),
    ("KMMZ6E", "JMBのパスワードを入力してください。"),
    ("KMMZ6F", "JMBのパスワードの桁数が正しくありません。"),
    ("KMMZ6G", "JMBのパスワードに使えない文字があります。"),
    ("KMMZ6U", "続柄を選んでください。"),
    ("KMMZ6V", "メールアドレスを入力してください。"),
    ("KMMZ6W", "メールアドレスが正しくありません。"),
    ("KMMZ4B", "先頭に0は入力できません。"),
    ("KMMZ1D", "金額を入力してください。"),
    ("KMMZ1E", "チャージ金額の桁数が多すぎます。"),
    ("KMMZ1F", "0は指定できません。"),
    ("KMMZ1G", "チャージ金額は数字で入力してください。"),
    ("KMMZ1H", "このカードはクレジットチャージを利用できません。"),
    ("KMMZ1I", "チャージすると残高の上限を超えます。"),
    ("KMMZ1J", "1回にチャージできる金額を超えています。"),
    ("KMMZ2K", "チャージするポイント数の桁数が多すぎます。"),
    ("KMMZ2L", "チャージするポイント数は数字で入力してください。"),
    ("KMMZ39", "チャージできるポイント数を超えています。"),
    ("KMMZ1Y", "このカードはポイントを利用できません。"),
    ("KMMZ1Z", "このカードではポイントの登録が済んでいません。"),
    ("KMMZ1K", "ダウンロードするポイント数を入力してください。"),
    ("KMMZ1L", "ダウンロードするポイント数の桁数が多すぎます。"),
    ("KMMZ1M", "ダウンロードするポイント数に0は指定できません。"),
    ("KMMZ1N", "ダウンロードするポイント数は数字で入力してください。"),
    ("KMMZ1O", "ダウンロードできるポイント数を超えています。"),
    ("KMMZ1P", "カードに持てるポイントの上限を超えます。"),
    ("KMMZ1Q", "ダウンロードできるポイントがありません。"),
    ("KMMZ1R", "1回にダウンロードできるポイント数を超えています。"),
    ("KMMZ36", "このカードはオートチャージを設定できません。"),
    ("KMMZ37", "オートチャージする残高の条件を入力してください。"),
    ("KMMZ16", "残高の条件は数字で入力してください。"),
    ("KMMZ15", "残高の条件の桁数が多すぎます。"),
    ("KMMZ14", "残高の条件が小さすぎます。"),
    ("KMMZ38", "オートチャージ金額を入力してください。"),
    ("KMMZ19", "オートチャージ金額は数字で入力してください。"),
    ("KMMZ18", "オートチャージ金額の桁数が多すぎます。"),
    ("KMMZ17", "オートチャージ金額が小さすぎます。"),
    ("KMMZ1B", "残高の条件とオートチャージ金額の合計が残高の上限を超えます。"),
    ("KMMZ1C", "オートチャージ金額が上限を超えています。"),
    ("KMMZ40", "移行すると残高の上限を超えます。"),
    ("KMMZ50", "預け入れるポイント数を入力してください。"),
    ("KMMZ51", "預け入れるポイント数は数字で入力してください。"),
    ("KMMZ52", "預け入れできるポイント数を超えています。"),
    ("KMMZ53", "預け入れるポイント数が決められた単位ではありません。"),
    ("KMMZ54", "ポイント残高が足りません。"),
    ("KMMZ55", "1回に預け入れできるポイント数を超えています。"),
    ("KMMZ61", "チャージ金額が0円です。"),
    ("KMMZ62", "ダウンロードできるバリューがありません。"),
    ("KMMZ63", "ダウンロードする金額を入力してください。"),
    ("KMMZ64", "ダウンロードする金額は数字で入力してください。"),
    ("KMMZ65", "ダウンロードする金額の桁数が多すぎます。"),
    ("KMMZ66", "ダウンロードする金額に0は指定できません。"),
    ("KMMZ67", "ダウンロードできる金額を超えています。"),
    ("KMMZ68", "1回にダウンロードできる金額を超えています。"),
    ("KMMZ69", "ダウンロードすると残高の上限を超えます。"),
    ("KMMZ6A", "ポイント残高がダウンロードの単位に足りません。"),
    ("KMMZ6Y", "残高が上限に近いためチャージできません。"),
    ("KMMZ42", "このカードは現在この機能を利用できません。"),
    ("KMMZ34", "カードに利用履歴がありません。"),
    ("KMMZ57", "ネット決済を続けるには先に会員登録をしてください。"),
    ("KMMZ58", "このカードは利用を停止しています。"),
    ("KMMZ59", "このカードは紛失の届けが出ています。"),
    ("KMMZ60", "このカードは再発行の手続き中です。"),
    ("KMMZ70", "キャンペーン情報を取得できませんでした。"),
    ("KMMZ72", "カードを読み取れませんでした。"),
    ("KMMZ73", "WAONカードではありません。"),
    ("KMMZ74", "このカードはロックされているため照会できません。"),
    ("KMMZ3U", "NFCがオフです。設定でNFCをオンにしてください。"),
    ("KMMZ3V", "この端末ではカードを読み取れません。"),
    ("KMMZ2O", "おサイフケータイの初期設定が済んでいません。"),
    ("KMMZ2P", "会員登録が済んでいないため利用できません。"),
    ("KMMZ2Q", "安全な通信を確立できませんでした。"),
    ("KMMZ2S", "センターと通信してカードの情報を更新しますか。"),
    ("KMMZ2T", "サーバーの応答が正しくありません。"),
    ("KMMZ2U", "通信中にエラーが起きました。"),
    ("KMMZ2V", "処理が終わっていない可能性があります。残高を確かめてください。"),
    ("KMMZ2W", "カードへの書き込みが終わっていません。もう一度試しますか。"),
    ("KMMZ2X", "カードの情報を読み取れませんでした。"),
    ("KMMZ2Y", "FeliCaチップでエラーが起きました。"),
    ("KMMZ2Z", "カードとの通信が途中で切れました。"),
    ("KMMZ30", "カードの処理が時間内に終わりませんでした。"),
    ("KMMZ32", "カードを読み取れなかったためアプリを終了します。"),
    ("KMMZ33", "必要なデータを取得できませんでした。"),
    ("KMMZ3B", "処理を続けますか。いいえを選ぶとアプリを終了します。"),
    ("KMMZ3C", "カードが他の処理で使用中です。"),
    ("KMMZ3D", "FeliCaの利用が許可されませんでした。"),
    ("KMMZ3E", "この端末にWAONのデータがありません。"),
    ("KMMZ3F", "FeliCaチップがロックされています。"),
    ("KMMZ3G", "おサイフケータイのアプリが見つかりません。"),
    ("KMMZ3H", "FeliCaチップを他のアプリが使用中です。"),
    ("KMMZ3I", "FeliCaの利用開始に失敗しました。"),
    ("KMMZ3J", "保存するデータを暗号化できませんでした。"),
    ("KMMZ3K", "保存されたデータを読み込めませんでした。"),
    ("KMMZ3L", "ネットワークに接続されていません。"),
    ("KMMZ3M", "ダウンロードしたデータが壊れています。"),
    ("KMMZ3N", "サーバーがエラーを返しました。"),
    ("KMMZ3P", "前と違うカードが見つかりました。"),
    ("KMMZ3R", "ブラウザを開けませんでした。"),
    ("KMMZ3S", "電話を発信できませんでした。"),
    ("KMMZ3T", "アップデートのページを開けませんでした。"),
    ("KMMZ41", "カードの設定が終わりました。"),
    ("KMMZ45", "サーバーからのお知らせがあります。"),
    ("KMMZ46", "サービスを停止しています。アプリを終了します。"),
    ("KMMZ47", "ただいま混み合っています。しばらくしてから試してください。"),
    ("KMMZ48", "このバージョンのアプリは使えません。アプリを終了します。"),
    ("KMMZ4A", "おサイフケータイがロックされているため処理できません。"),
    ("KMMZ4F", "機内モードのため通信できません。"),
]

# Completion screens shown with new MessageDialog(100, screenId): the text KDFS plus the id from
# its fourth character (KMG202 shows KDFS202).
DONE_MESSAGES = [
    ("KMG202", "クレジットチャージが終わりました。"),
    ("KMG402", "機種変更前のデータを引き継ぎました。"),
    ("KMG506", "クレジットカードを登録しました。"),
    ("KMG525", "クレジットカードの情報を変更しました。"),
    ("KMG602", "オートチャージの設定を変更しました。"),
    ("KMG511", "クレジットカードの登録を解除しました。"),
    ("KMG512", "クレジットカードとオートチャージの登録を解除しました。"),
    ("KMGA02", "ポイントチャージが終わりました。"),
    ("KMGW01", "バリューのダウンロードが終わりました。"),
    ("KMG101", "退会の手続きが終わりました。"),
    ("KMG101_CANCEL", "JMBとの連携を取り消しました。"),
    ("KMGB02", "パスワードを変更しました。"),
    ("KMGB12", "登録情報を変更しました。"),
    ("KMGL02", "残高上限の変更を受け付けました。"),
    ("KMG712", "カードの再発行を受け付けました。"),
    ("KMG721", "残高を移行しました。"),
    ("KMGC02", "パスワードを再設定しました。"),
    ("KMGC12", "新しいパスワードを設定しました。"),
    ("KMG802", "ポイントのダウンロードが終わりました。"),
]

# ---------------------------------------------------------------------------------------------
# Areas 2-4: button labels (only the first label of each button is loaded) and texts.
# ---------------------------------------------------------------------------------------------
BOTTOM_LABELS = [
    ("KDFM00", "メニューへ戻る"),
    ("KDFM03", "クレジットカードを登録する"),
    ("KDFM09", "次のページ"),
    ("KDFM0C", "前のページ"),
    ("KDFM0F", "前の履歴へ"),
    ("KDFM0I", "戻る"),
    ("KDFM0L", "アプリを終了"),
    ("KDFM0O", "次へ"),
    ("KDFM0Q", "保護者の情報を登録"),
    ("KDFM40", "機種変更の説明を見る"),
    ("KDFM42", "機種変更の手続きへ"),
    ("KDFM43", "確認して戻る"),
    ("KDFM44", "登録情報を変更する"),
    ("KDFM50", "クレジットカードを変更"),
    ("KDFM53", "オートチャージ設定を変更"),
    ("KDFM56", "カードの登録を解除"),
    ("KDFM70", "旧カードから再発行"),
    ("KDFM73", "残高を移行する"),
    ("KDFM76", "再発行の説明を見る"),
    ("KDFM79", "再発行のお問い合わせ"),
    ("KDFM80", "全てダウンロード"),
    ("KDFM83", "ポイント数を指定"),
    ("KDFM86", "ダウンロード履歴"),
    ("KDFMA0", "ポイントをダウンロード"),
    ("KDFME1", "電話番号1で認証"),
    ("KDFME2", "電話番号2で認証"),
    ("KDFME3", "認証のお問い合わせ"),
    ("KDFME4", "認証番号を送る"),
    ("KDFMP0", "預け入れの説明"),
    ("KDFMW0", "バリューダウンロード"),
    ("KDFMW2", "全額ダウンロード"),
    ("KDFMW4", "金額を指定してダウンロード"),
    ("KDFMW6", "特典の一覧"),
    ("KDFMZ3", "パスワードを忘れた方"),
    ("KDFMZ6", "カード内の利用履歴"),
    ("KDFMZA", "お問い合わせ"),
    ("KDFMZG", "バージョン情報"),
    ("KDFMZJ", "センターの利用履歴"),
    ("KDFMZO", "他のカードを読み取る"),
    ("KDFMZP", "カード情報"),
    ("KDFMZQ", "ご利用条件"),
    ("KDFMZS", "機種変更"),
    ("KDFMZU", "よくある質問"),
    ("KDFMa0", "WAONを新規登録"),
    ("KDFMa3", "機種変更の引き継ぎ"),
    ("KDFMa9", "ご利用方法"),
    ("KDFMaC", "JMB WAONを新規登録"),
    ("KDFMaE", "JALアプリをダウンロード"),
    ("KDFMe0", "クレジットチャージ"),
    ("KDFMe3", "ポイントチャージ"),
    ("KDFMeB", "クレジットカード登録"),
    ("KDFMeD", "登録カードの確認"),
    ("KDFMeF", "ポイントダウンロード"),
    ("KDFMeG", "クレジットカードを登録"),
    ("KDFMeH", "登録カードを確認"),
    ("KDFMfU", "アプリのバージョン"),
    ("KDFMfV", "退会"),
    ("KDFMg1", "キャンペーン情報"),
    ("KDFMg2", "パスワード変更"),
    ("KDFMg3", "登録情報の変更"),
    ("KDFMg4", "機種変更の準備"),
    ("KDFMg5", "カードの情報"),
    ("KDFMg6", "カードの再発行"),
    ("KDFMg7", "残高上限の変更"),
    ("KDFMh0", "ポイントをダウンロード"),
    ("KDFMh6", "ポイントの預け入れ"),
    ("KDFMh9", "ポイントでチャージ"),
    ("KDFMi0", "退会の手続きへ"),
    ("KDFMi3", "問い合わせる"),
    ("KDFMi6", "引き継ぎのお問い合わせ"),
]

HALF_LABELS = [
    ("KDFC00", "この内容で確定"),
    ("KDFC03", "実行する"),
    ("KDFC06", "同意する"),
    ("KDFC09", "同意しない"),
    ("KDFC10", "退会する"),
    ("KDFC20", "チャージする"),
    ("KDFC42", "パスワードを発行"),
    ("KDFC43", "データを引き継ぐ"),
    ("KDFC46", "データを消して終了"),
    ("KDFC50", "登録を解除する"),
    ("KDFC70", "再発行を申し込む"),
    ("KDFCB0", "変更する"),
    ("KDFCC0", "パスワードを設定"),
    ("KDFCF0", "支払いを承認"),
    ("KDFCG0", "取消を承認"),
    ("KDFCP0", "申し込む"),
    ("KDFCX5", "読み取り開始"),
    ("KDFCX6", "中止"),
    ("KDFCX7", "詳しく見る"),
    ("KDFCZ6", "アップデートする"),
    ("KDFCZ9", "もう一度試す"),
]

TEXTS = [
    ("KDFS00", "WAONのサービス説明です。規約を読んで同意してください。"),
    ("KDFS02", "WAONの登録内容を確認してください。"),
    ("KDFS03", "WAONの登録が終わりました。"),
    ("KDFS04", "生年月日は8桁の数字で入力(例 19800101)"),
    ("KDFS05", "電話番号は数字だけで入力"),
    ("KDFS07", "お得な情報をメールで受け取るか選んでください。"),
    ("KDFS09", "JMB番号とJMBのパスワードを入力してください。"),
    ("KDFS0A", "WAONのパスワード(英数字)を決めてください。"),
    ("KDFS10", "<red>退会すると残高とポイントは使えなくなります。</red>退会しますか。"),
    ("KDFS12", "退会の手続きについての説明です。"),
    ("KDFS13", "このカードは退会の手続きが必要です。"),
    ("KDFS14", "<red>退会すると元に戻せません。</red>退会しますか。"),
    ("KDFS20", "チャージする金額を選んでください。"),
    ("KDFS21", "チャージの内容を確認してください。"),
    ("KDFS23", "金額は千円単位です。"),
    ("KDFS24", "または金額を入力してください。"),
    ("KDFS3A", "センターに記録された利用履歴です。"),
    ("KDFS40", "機種変更前の情報を入力してください。"),
    ("KDFS41", "引き継ぐWAONの残高とポイントです。"),
    ("KDFS43", "上は前の端末で発行した機種変更用パスワードです。"),
    ("KDFS44", "引き継ぐJMB WAONの残高です。"),
    ("KDFS46", "本人確認のためカナ氏名と生年月日と電話番号を入力してください。"),
    ("KDFS47", "分からない場合はお問い合わせください。"),
    ("KDFS4C", "機種変更用パスワードを発行しました。新しい端末で入力してください。"),
    ("KDFS4D", "<red>この端末のデータを消して終了できます。</red>"),
    ("KDFS4E", "機種変更の手順です。"),
    ("KDFS4F", "機種変更用パスワードを発行しますか。"),
    ("KDFS50", "登録しているクレジットカードです。"),
    ("KDFS51", "クレジットカードを登録するとクレジットチャージができます。"),
    ("KDFS53", "オートチャージの設定を入力してください。"),
    ("KDFS54", "クレジットカードの情報を入力してください。"),
    ("KDFS55", "登録する内容を確認してください。"),
    ("KDFS57", "クレジットカード登録の規約です。読んで同意してください。"),
    ("KDFS58", "<red>セキュリティコードはカード裏面の3桁の数字です。</red>"),
    ("KDFS5A", "クレジットカードとオートチャージの登録を解除しますか。"),
    ("KDFS5C", "クレジットカードの登録を解除しますか。"),
    ("KDFS5M", "新しいクレジットカードの情報を入力してください。"),
    ("KDFS5O", "本人確認のため電話で認証します。"),
    ("KDFS5P", "認証に使う電話番号を選んでください。"),
    ("KDFS5Q", "下の番号に電話して認証番号を聞いてください。"),
    ("KDFS5R", "認証の電話番号"),
    ("KDFS5S", "聞いた認証番号を入力してください。"),
    ("KDFS60", "オートチャージの新しい設定を入力してください。"),
    ("KDFS70", "カードの再発行メニューです。"),
    ("KDFS7A", "前のカードの情報を入力してください。"),
    ("KDFS7B", "WAON番号は前のカードの16桁の番号です。"),
    ("KDFS7E", "前のカードの情報を確認してください。"),
    ("KDFS7K", "移行する残高を確認してください。"),
    ("KDFS80", "ダウンロードできるポイントです。"),
    ("KDFS81", "ダウンロードするポイントを確認してください。"),
    ("KDFS83", "ダウンロードするポイント数を入力してください。"),
    ("KDFS8A", "ポイントのダウンロード履歴です。"),
    ("KDFS8C", "ポイントは100ポイント単位でダウンロードします。"),
    ("KDFS94", "保護者の情報を入力してください。"),
    ("KDFS95", "WAONの登録情報を入力してください。"),
    ("KDFSA0", "ポイントを使ってWAONにチャージします。"),
    ("KDFSA3", "チャージするポイント数を入力してください。"),
    ("KDFSB1", "今のパスワードと新しいパスワードを入力してください。"),
    ("KDFSB9", "登録されているご本人の情報です。"),
    ("KDFSBB", "変更する内容を確認してください。"),
    ("KDFSBD", "変更する登録情報を入力してください。"),
    ("KDFSC0", "本人確認のため生年月日と電話番号を入力してください。"),
    ("KDFSC1", "新しいパスワードを入力してください。"),
    ("KDFSD0", "WAONカードの情報です。"),
    ("KDFSD1", "JMB WAONカードの情報です。"),
    ("KDFSE0", "アプリのバージョン情報です。"),
    ("KDFSF0", "ネット決済の内容を確認してください。"),
    ("KDFSF1", "ネット決済が終わりました。"),
    ("KDFSF2", "ネット決済を終えられませんでした。もう一度試してください。"),
    ("KDFSG0", "取り消すネット決済を確認してください。"),
    ("KDFSG1", "ネット決済を取り消しました。"),
    ("KDFSL0", "残高上限の変更の規約です。読んで同意してください。"),
    ("KDFSL1", "今の上限額と変更後の上限額です。"),
    ("KDFSP0", "ポイントを預け入れることができます。"),
    ("KDFSPA", "預け入れるポイント数を入力してください。"),
    ("KDFSPB", "預け入れの内容を確認してください。"),
    ("KDFSPD", "ポイントの預け入れを受け付けました。"),
    ("KDFSPE", "反映まで少しお待ちください。"),
    ("KDFSW0", "ダウンロードする金額を入力してください。"),
    ("KDFSW1", "ダウンロードする金額を確認してください。"),
    ("KDFSW3", "ダウンロードできるバリューです。"),
    ("KDFSW4", "ダウンロードできる特典の一覧です。"),
    ("KDFSW5", "ダウンロードの方法を選んでください。"),
    ("KDFSX5", "見たい利用履歴を選んでください。"),
    ("KDFSX6", "読み取るカードを端末にかざしてください。"),
    ("KDFSX7", "開催中のキャンペーンです。"),
    ("KDFSZ0", "モバイルWAONへようこそ。メニューを選んでください。"),
    ("KDFSZ1", "JMB WAONのサービス説明です。規約を読んで同意してください。"),
    ("KDFSZ3", "JMB WAONの登録が終わりました。"),
    ("KDFSZ6", "JMB WAONの登録内容を確認してください。"),
    ("KDFSZ8", "このカードは今は使えない状態です。"),
    ("KDFSZ9", "JMB WAONのパスワード(英数字)を決めてください。"),
    ("KDFSZA", "ヘルプのメニューです。"),
    ("KDFSZV", "新しいバージョンのアプリがあります。アップデートしてください。"),
    ("KDFSZZ", "JMB WAONの登録情報を入力してください。"),
]

# ---------------------------------------------------------------------------------------------
# Bitmaps: PNG writer and a 5x7 pixel font.
# ---------------------------------------------------------------------------------------------
FONT = {
    "0": ["01110", "10001", "10011", "10101", "11001", "10001", "01110"],
    "1": ["00100", "01100", "00100", "00100", "00100", "00100", "01110"],
    "2": ["01110", "10001", "00001", "00010", "00100", "01000", "11111"],
    "3": ["11111", "00010", "00100", "00010", "00001", "10001", "01110"],
    "4": ["00010", "00110", "01010", "10010", "11111", "00010", "00010"],
    "5": ["11111", "10000", "11110", "00001", "00001", "10001", "01110"],
    "6": ["00110", "01000", "10000", "11110", "10001", "10001", "01110"],
    "7": ["11111", "00001", "00010", "00100", "01000", "01000", "01000"],
    "8": ["01110", "10001", "10001", "01110", "10001", "10001", "01110"],
    "9": ["01110", "10001", "10001", "01111", "00001", "00010", "01100"],
    "A": ["01110", "10001", "10001", "11111", "10001", "10001", "10001"],
    "B": ["11110", "10001", "10001", "11110", "10001", "10001", "11110"],
    "C": ["01110", "10001", "10000", "10000", "10000", "10001", "01110"],
    "D": ["11100", "10010", "10001", "10001", "10001", "10010", "11100"],
    "E": ["11111", "10000", "10000", "11110", "10000", "10000", "11111"],
    "F": ["11111", "10000", "10000", "11110", "10000", "10000", "10000"],
    "G": ["01110", "10001", "10000", "10111", "10001", "10001", "01111"],
    "H": ["10001", "10001", "10001", "11111", "10001", "10001", "10001"],
    "I": ["01110", "00100", "00100", "00100", "00100", "00100", "01110"],
    "J": ["00111", "00010", "00010", "00010", "00010", "10010", "01100"],
    "K": ["10001", "10010", "10100", "11000", "10100", "10010", "10001"],
    "L": ["10000", "10000", "10000", "10000", "10000", "10000", "11111"],
    "M": ["10001", "11011", "10101", "10101", "10001", "10001", "10001"],
    "N": ["10001", "10001", "11001", "10101", "10011", "10001", "10001"],
    "O": ["01110", "10001", "10001", "10001", "10001", "10001", "01110"],
    "P": ["11110", "10001", "10001", "11110", "10000", "10000", "10000"],
    "Q": ["01110", "10001", "10001", "10001", "10101", "10010", "01101"],
    "R": ["11110", "10001", "10001", "11110", "10100", "10010", "10001"],
    "S": ["01111", "10000", "10000", "01110", "00001", "00001", "11110"],
    "T": ["11111", "00100", "00100", "00100", "00100", "00100", "00100"],
    "U": ["10001", "10001", "10001", "10001", "10001", "10001", "01110"],
    "V": ["10001", "10001", "10001", "10001", "10001", "01010", "00100"],
    "W": ["10001", "10001", "10001", "10101", "10101", "10101", "01010"],
    "X": ["10001", "10001", "01010", "00100", "01010", "10001", "10001"],
    "Y": ["10001", "10001", "01010", "00100", "00100", "00100", "00100"],
    "Z": ["11111", "00001", "00010", "00100", "01000", "10000", "11111"],
    " ": ["00000"] * 7,
    ",": ["00000", "00000", "00000", "00000", "01100", "00100", "01000"],
    "-": ["00000", "00000", "00000", "11111", "00000", "00000", "00000"],
    # the balance prefix '\' is shown as a yen sign
    "\\": ["10001", "01010", "00100", "11111", "00100", "11111", "00100"],
}


def png(width, height, pixels):
    """pixels: list of rows, each a list of (r, g, b, a)."""
    raw = bytearray()
    for row in pixels:
        raw.append(0)
        for r, g, b, a in row:
            raw += bytes((r, g, b, a))

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9))
            + chunk(b"IEND", b""))


def colour(index, total, sat=0.55, val=0.85):
    r, g, b = colorsys.hsv_to_rgb((index % total) / float(total), sat, val)
    return (int(r * 255), int(g * 255), int(b * 255), 255)


def ink_for(fill):
    lum = 0.299 * fill[0] + 0.587 * fill[1] + 0.114 * fill[2]
    return (0, 0, 0, 255) if lum > 150 else (255, 255, 255, 255)


def canvas(width, height, fill=(0, 0, 0, 0)):
    return [[fill] * width for _ in range(height)]


def fill_shape(pix, x0, y0, x1, y1, fill, radius=0):
    for y in range(y0, y1):
        for x in range(x0, x1):
            dx = max(x0 + radius - x - 1, 0, x - (x1 - radius))
            dy = max(y0 + radius - y - 1, 0, y - (y1 - radius))
            if radius and dx * dx + dy * dy > radius * radius:
                continue
            pix[y][x] = fill


def draw_text(pix, text, scale, ink, cx=None, cy=None, x=None, y=None):
    adv = 6 * scale
    tw = len(text) * adv - scale
    th = 7 * scale
    height, width = len(pix), len(pix[0])
    if x is None:
        x = (width - tw) // 2 if cx is None else cx - tw // 2
    if y is None:
        y = (height - th) // 2 if cy is None else cy - th // 2
    for i, ch in enumerate(text):
        rows = FONT[ch]
        for gy, bits in enumerate(rows):
            for gx, bit in enumerate(bits):
                if bit == "1":
                    for sy in range(scale):
                        for sx in range(scale):
                            px, py = x + i * adv + gx * scale + sx, y + gy * scale + sy
                            if 0 <= px < width and 0 <= py < height:
                                pix[py][px] = ink


def solid(width, height, fill, word=None, scale=3, radius=0):
    pix = canvas(width, height)
    fill_shape(pix, 0, 0, width, height, fill, radius)
    if word:
        draw_text(pix, word, scale, ink_for(fill))
    return png(width, height, pix)


def glyph(ch):
    # one character of the 5x7 font on a transparent 6x8 cell, scaled 4x
    scale = 4
    pix = canvas(6 * scale, 8 * scale)
    draw_text(pix, ch, scale, (20, 40, 120, 255), x=0, y=0)
    return png(6 * scale, 8 * scale, pix)


def moving_card(frame, frames):
    # card-reading animation: one card shape sliding across a transparent frame
    width, height = 240, 80
    pix = canvas(width, height)
    x0 = 10 + frame * (width - 90) // (frames - 1)
    fill_shape(pix, x0, 15, x0 + 70, 65, (240, 120, 40, 255), 6)
    return png(width, height, pix)


def bitmaps():
    b = []
    # area 1: headers (full width) and separators
    heads = [("KDFBZ3", "CHARGE"), ("KDFBZ4", "MEMBER"), ("KDFBZ5", "POINT"), ("KDFBZ6", "HELP"),
             ("KDFBZ7", "HISTORY"), ("KDFBZ8", "PAYMENT"), ("KDFBZ9", "CANCEL")]
    for i, (bid, word) in enumerate(heads):
        b.append((bid, solid(480, 64, colour(i, len(heads)), word, scale=4)))
    b.append(("KDFBZ0", solid(480, 8, (200, 160, 40, 255))))
    b.append(("KDFBZ1", solid(480, 4, (150, 150, 150, 255))))
    b.append(("KDFBZA", solid(480, 4, (230, 130, 170, 255))))
    # area 5: main screen; KDFTC1 gives the cell size, the five cells are buttons
    t = []
    t.append(("KDFT00", solid(480, 96, (250, 200, 60, 255))))
    t.append(("KDFT03", solid(480, 160, (255, 255, 255, 255), radius=12)))
    t.append(("KDFT02", solid(480, 64, (40, 90, 170, 255))))
    t.append(("KDFTC1", solid(160, 120, (220, 220, 220, 255), radius=10)))
    cells = [("KDFTLB", "CHARGE"), ("KDFTDB", "MEMBER"), ("KDFTJ6", "POINT"),
             ("KDFTMC", "HISTORY"), ("KDFTKC", "HELP")]
    for i, (cid, word) in enumerate(cells):
        t.append((cid, solid(160, 120, colour(i, len(cells), 0.7, 0.75), word, scale=3, radius=12)))
    # area 6: other bitmaps
    e = []
    e.append(("KDFE0014", solid(480, 320, (255, 255, 255, 255), "WAON", scale=8, radius=24)))
    chars = "0123456789,\\P-"
    for n, ch in enumerate(chars):
        e.append(("KDFE6" + "%X" % n, glyph(ch)))
    for n in range(12):
        e.append(("KDFE8%X" % n, solid(480, 48, colour(n, 12, 0.35, 0.95), "STEP %d" % (n + 1),
                                       scale=3)))
    for n in range(10):
        e.append(("KDFEA00%d" % n, moving_card(n, 10)))
    for prefix, base in (("KDFE12", 0.08), ("KDFE13", 0.30)):
        for k in range(10):
            for suffix, sat in (("", 0.75), ("_jal", 0.45)):
                r, g, bb = colorsys.hsv_to_rgb(base + k * 0.01, sat, 0.6 + k * 0.04)
                fill = (int(r * 255), int(g * 255), int(bb * 255), 255)
                e.append(("%s%02d%s" % (prefix, k, suffix), solid(160, 120, fill, radius=12)))
    return b, t, e


# ---------------------------------------------------------------------------------------------
# Writers
# ---------------------------------------------------------------------------------------------
def ms932(text):
    return text.encode("cp932")


def img_file(entries):
    out = bytearray(IMAGE_VERSION.encode("ascii"))
    out += ("%03d" % len(entries)).encode("ascii")
    for eid, data in entries:
        assert 0 < len(eid) <= 20 and len(data) > 0
        out += eid.ljust(20).encode("ascii")
        out += ("%08d" % len(data)).encode("ascii")
        out += data
    return bytes(out)


def item_file():
    lines = list(ITEMS) + TRADE_UNITS + TRADES
    lines += [("MSG_" + k, v) for k, v in MESSAGES]
    keys = [k for k, _ in lines]
    assert len(keys) == len(set(keys)), "duplicate item key"
    for k, v in lines:
        assert ";" not in v and "&" not in v and "\n" not in v, k
    text = "".join("%s=%s\n" % kv for kv in lines)
    assert text.startswith("DEFINITION_AREA_VERSION=") and len(text.split("\n")[0]) == 29
    return ms932(text)


def main():
    os.makedirs(os.path.join(ASSETS, "MFCPermits"), exist_ok=True)
    b, t, e = bitmaps()
    files = {
        "KXFZ01.dat": item_file(),
        "KXFB01.img": img_file(b),
        "KXFM01.img": img_file([(k, ms932(v)) for k, v in BOTTOM_LABELS]),
        "KXFC01.img": img_file([(k, ms932(v)) for k, v in HALF_LABELS]),
        "KXFS01.img": img_file([(k, ms932(v)) for k, v in TEXTS + [("KDFS" + k[3:], v) for k, v in DONE_MESSAGES]]),
        "KXFT01.img": img_file(t),
        "KXFE01.img": img_file(e),
        # work area: one-time password (9 spaces = none), two flags, two yyyyMMddHHmmss dates
        "KXFZ02.dat": (" " * 9 + "0" + "0" + "0" * 14 + "0" * 14).encode("ascii"),
        os.path.join("MFCPermits", "permitslist.txt"): b"permit01.txt\n",
        # placeholder permit handed to Felica.activateFelica (read by the chip stand-in only)
        os.path.join("MFCPermits", "permit01.txt"): b"PERMIT-PLACEHOLDER-01\n",
    }
    assert len(files["KXFZ02.dat"]) == 39
    for name, data in files.items():
        with open(os.path.join(ASSETS, name), "wb") as f:
            f.write(data)
        print("%-28s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()

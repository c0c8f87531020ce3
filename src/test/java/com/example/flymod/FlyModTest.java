/*
 * Runs whole play sessions through Game.run, feeding it the same lines a player types (join,
 * commands, waits, looks, clicks, key presses), and checks the printed transcript plus the JSON
 * files the mod leaves under run/. Before every test the run folder is deleted, so each session
 * starts from default config and an empty data file unless the test seeds a player record with
 * writeRecord first. A test may call play more than once; each call is a separate game run, which
 * lets tests check what survives a restart. After play, tests read the stored record or config
 * back with record and json, and check output with assertInOrder and count.
 */
package com.example.flymod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import standin.Game;

/**
 * Drives the mod through the stand-in game, loaded from fabric.mod.json, with the same input lines
 * a player types. The mod keeps live flight state per player for the whole JVM, so each test has
 * players of its own.
 */
class FlyModTest {
    /**
     * Same absolute folder the loader reports as the game directory, so deleting it removes the
     * mod's config and world data.
     */
    private static final Path GAME_DIR = Path.of("run").toAbsolutePath();
    private static final Path DATA = GAME_DIR.resolve("world/flymod_data.json");
    /**
     * 60 × 60,000 = 3,600,000 ms, the default 60-minute daily free allowance that the config is
     * later checked to hold.
     */
    private static final long FREE_LIMIT = 60 * 60_000L;

    @BeforeEach
    void newGameFolder() throws IOException {
        if (Files.exists(GAME_DIR)) {
            try (Stream<Path> paths = Files.walk(GAME_DIR)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
        }
    }

    @Nested
    class Jobs {
        @Test
        void flyTurnsFreeFlightOnWithItsBossBarAndOffAgain() throws Exception {
            String out = play("join Steve", "/fly", "look", "/fly", "look");
            assertInOrder(out,
                "[Steve] 已开启飞行。今日免费飞行剩余 60分钟00秒。",
                "[Steve] mayfly=true flying=true",
                "[Steve] bossbar: 免费飞行剩余：60分钟00秒 progress=1.000 GREEN",
                "[Steve] 已关闭飞行。",
                "[Steve] mayfly=false flying=false");
            // One boss bar line in all: the first look shows it, and the look after the second
            // /fly shows none.
            assertEquals(1, count(out, "bossbar"));
        }

        @Test
        void flownFreeTimeIsChargedWithWarningsAndOnePaidHint() throws Exception {
            // Leaves 300,500 ms of free time, which is shown as 05分钟01秒, so part-seconds round up.
            // After 2.5 s the remaining time passes the five-minute mark, which gives the warning,
            // while the ten-minute text never appears because flight started below it.
            writeRecord("Hinted", FREE_LIMIT - 300_500, LocalDate.now());
            String out = play("join Hinted", "/fly", "wait 2.5");
            assertTrue(out.contains("[Hinted] 已开启飞行。今日免费飞行剩余 05分钟01秒。"));
            assertTrue(out.contains("[Hinted] 请注意：飞行时间还剩 05分钟00秒！"));
            assertFalse(out.contains("10分钟00秒"));
            assertEquals(1, count(out, "将超出免费时间（还有5min），接下来每飞行 30 分钟需要消耗 1 个 minecraft:diamond"));
            // The record started at 3,299,500 ms, so this bound means at least 2,500 ms of flying
            // were added to it.
            assertTrue(record("Hinted").get("freeUsedMillis").getAsLong() >= FREE_LIMIT - 298_000);
        }

        @Test
        void fly2ChargesTheCostAndStartsPaidFlight() throws Exception {
            writeRecord("Payer", FREE_LIMIT - 1_500, LocalDate.now());
            // /fly2 charges at once even with 1.5 s of free time left. The second /fly2 only
            // reports paid flight. /fly then turns flight off, and the next /fly is refused
            // because free time is gone, so the wait charges nothing more.
            String out = play("join Payer", "give minecraft:diamond 2", "/fly2", "look", "/fly2", "/fly", "/fly", "wait 2.5", "look");
            assertInOrder(out,
                "[Payer] 已扣除 1 个 minecraft:diamond，获得下一段 30 分钟付费飞行。",
                "[Payer] 已开始有偿飞行。",
                "[Payer] mayfly=true flying=true",
                "[Payer] bossbar: 付费飞行剩余：30分钟00秒 progress=1.000 BLUE",
                "[Payer] inventory slot 0: minecraft:diamond x1",
                "[Payer] 你已处于付费飞行状态。",
                // Once flight is off, the next free flight asks for /fly2 again before charging.
                "[Payer] 免费飞行时间已用尽，飞行已关闭。需要继续飞行请输入 /fly2。",
                "[Payer] inventory slot 0: minecraft:diamond x1");
            assertEquals(1, count(out, "已扣除"));
        }

        /** The one test that waits through a paid cycle; too few items for the next takes none. */
        @Test
        void aPaidCycleWithoutEnoughItemsCountsDownAndEndsFlight() throws Exception {
            // All free time is used. Each paid cycle costs 2 paper for 1 minute, and 3 paper leave
            // 1 after the first charge, too few for a second. The wait of 61 s passes the end of
            // the cycle and the 22 s wait passes the 20 s countdown.
            writeRecord("Cycler", FREE_LIMIT, LocalDate.now());
            String out = play("join Cycler", "op", "/flyadmin setcost minecraft:paper 2 1", "give minecraft:paper 3",
                "/fly2", "look", "wait 61", "look", "wait 22", "look");
            assertInOrder(out,
                "[Cycler] 已扣除 2 个 minecraft:paper，获得下一段 1 分钟付费飞行。",
                "[Cycler] bossbar: 付费飞行剩余：01分钟00秒 progress=1.000 BLUE",
                "[Cycler] 请注意：飞行时间还剩 00分钟01秒！",
                "[Cycler] 未在背包内检测到付费物品，20s 后飞行自动关闭。",
                "[Cycler] bossbar: 物品不足关闭倒计时：",
                "[Cycler] inventory slot 0: minecraft:paper x1",
                "[Cycler] 未检测到付费物品，飞行已自动关闭。",
                "[Cycler] mayfly=false flying=false");
            assertTrue(out.contains("[Cycler] 付费物品不足，飞行将在 19s 后关闭。"));
            // (?s) lets the pattern span lines, while [^\n]* keeps RED on the same line as the
            // countdown bar.
            assertTrue(out.matches("(?s).*\\[Cycler] bossbar: 物品不足关闭倒计时：[^\\n]* RED.*"));
            // One charge only: the leftover single paper is never taken.
            assertEquals(1, count(out, "已扣除"));
        }

        @Test
        void theMenuShowsSixButtonsAndTheDashboardAndEachButtonActs() throws Exception {
            // Each click hits one of the six listed slots in turn. Slot 25 closes the menu, which
            // the final look reports as no open menu.
            String out = play("join Clicker", "/fly gui", "click 11", "click 13", "click 15", "click 19", "click 22", "click 25", "look");
            assertInOrder(out,
                "[Clicker] menu: Fly 控制面板",
                "[Clicker]   slot 11: 开启免费飞行",
                "[Clicker]   slot 13: 付费飞行",
                "[Clicker]   slot 15: 关闭飞行",
                "[Clicker]   slot 19: 查看剩余时间",
                "[Clicker]   slot 22: 查看付费规则",
                "[Clicker]   slot 25: 关闭菜单",
                "[Clicker] ====== Fly 状态面板 ======",
                "[Clicker] 已开启飞行。",
                "[Clicker] 已确认付费飞行",
                "[Clicker] 已关闭飞行。",
                "[Clicker] ====== Fly 状态面板 ======",
                "[Clicker] ===== 付费飞行规则 =====",
                "[Clicker] open menu: none");
        }

        @Test
        void theLKeyOpensTheMenuAndAPressWithNoPlayerIsDropped() throws Exception {
            // The wait lets ticks run while there is no player. A count of one shows that the
            // early press did not carry over to open a second menu after Presser joins.
            String out = play("key l", "wait 0.2", "join Presser", "key l");
            assertEquals(1, count(out, "[Presser] menu: Fly 控制面板"));
        }

        @Test
        void adminCommandsSetAllowancesAndCostAndReload() throws Exception {
            // setfree gives Admin 5 minutes today, which the following /fly shows. The
            // announcement switch is still off after reload, since Newcomer's join prints nothing.
            String out = play("join Admin", "op", "/flyadmin setfree Admin 5", "/fly", "/flyadmin setglobal 10",
                "/flyadmin setcost minecraft:paper 2 15", "/flyadmin toggleannounce", "/flyadmin reload", "join Newcomer");
            assertInOrder(out,
                "[Admin] 已将 Admin 今日免费飞行时长设置为 5 分钟。",
                "[Admin] 已开启飞行。今日免费飞行剩余 05分钟00秒。",
                "[Admin] 已将全局默认免费飞行时长设置为 10 分钟。",
                "[Admin] 已设置付费飞行为 2 个 minecraft:paper 兑换 15 分钟。",
                "[Admin] 进服公告已关闭。",
                "[Admin] flymod 配置与数据已重载。");
            assertFalse(out.contains("[Newcomer]"));
            JsonObject config = json(GAME_DIR.resolve("config/flymod.json"));
            assertEquals(10, config.get("defaultFreeMinutes").getAsInt());
            assertEquals("minecraft:paper", config.get("costItemId").getAsString());
            assertEquals(2, config.get("costItemCount").getAsInt());
            assertEquals(15, config.get("costMinutes").getAsInt());
        }

        @Test
        void filesAreWrittenWithDefaultsAndTotalsSurviveARestart() throws Exception {
            // The 1.2 s wait between the two toggles is what makes the stored total reach at least
            // 1,200 ms.
            play("join Keeper", "/fly", "wait 1.2", "/fly");
            assertEquals(60, json(GAME_DIR.resolve("config/flymod.json")).get("defaultFreeMinutes").getAsInt());
            assertEquals("已关闭飞行。", json(GAME_DIR.resolve("config/flymod-lang.json")).get("flyOff").getAsString());
            assertTrue(record("Keeper").get("freeUsedMillis").getAsLong() >= 1200);
            // A second run reads the saved total back. The prefix 59分钟5 holds whether the
            // remaining seconds round to 58 or 59 and allows a few seconds more.
            String out = play("join Keeper", "/fly gui");
            assertTrue(out.contains("[Keeper] 今日剩余免费时间：59分钟5"));
        }

        @Test
        void playersAreAnnouncedOnceKeepFlyingAcrossDimensionsAndAreBookedOnLeaveAndStop() throws Exception {
            // Join, leave and join again gives one announcement. travel changes dimension while
            // flying, and the look after it must still show flight on with no fall distance. The
            // last look shows flight off after rejoining.
            String out = play("join Walker", "leave", "join Walker", "/fly", "travel", "look", "wait 0.5", "leave", "join Walker", "look");
            assertEquals(1, count(out, "[Walker] 本服加入 fly 模组"));
            assertInOrder(out, "[Walker] mayfly=true flying=true fallDistance=0.0", "[Walker] mayfly=false flying=false");
            long afterLeave = record("Walker").get("freeUsedMillis").getAsLong();
            assertTrue(afterLeave >= 500);
            // This run has no leave line, so the extra 500 ms can only be booked when the run
            // ends.
            play("join Walker", "/fly", "wait 0.5");
            assertTrue(record("Walker").get("freeUsedMillis").getAsLong() >= afterLeave + 500);
        }
    }

    @Nested
    class FreeTime {
        @Test
        void flyIsRefusedWhenTodaysFreeTimeIsUsed() throws Exception {
            writeRecord("Spent", FREE_LIMIT, LocalDate.now());
            String out = play("join Spent", "/fly", "look");
            assertInOrder(out, "[Spent] 今日免费飞行时间已用尽，请输入 /fly2 确认进入付费飞行。", "[Spent] mayfly=false flying=false");
        }

        @Test
        void runningOutWithoutFly2EndsFlightWithThreeSecondsOfGrace() throws Exception {
            // 1.5 s of free time remain and /fly2 is never typed, so flight ends when the time
            // runs out.
            writeRecord("Lander", FREE_LIMIT - 1_500, LocalDate.now());
            String out = play("join Lander", "/fly", "wait 2.5", "look", "wait 3.5", "look");
            assertInOrder(out,
                "[Lander] 请注意：飞行时间还剩 00分钟01秒！",
                "[Lander] 免费飞行时间已用尽，飞行已关闭。需要继续飞行请输入 /fly2。",
                "[Lander] mayfly=false flying=false fallDistance=0.0 invulnerableTime=60",
                "[Lander] mayfly=false flying=false fallDistance=0.0 invulnerableTime=");
            // invulnerableTime=60 is 60 ticks, three seconds at 20 ticks a second. It is printed
            // only at the first look, and has dropped by the look 3.5 s later.
            assertEquals(1, count(out, "invulnerableTime=60"));
            assertFalse(out.contains("bossbar"));
        }

        @Test
        void runningOutAfterFly2ChargesAndGoesOnAsPaidFlight() throws Exception {
            writeRecord("Confirmer", FREE_LIMIT - 1_500, LocalDate.now());
            // /fly2 during free flight only confirms. The one diamond is still there until free
            // time runs out and it is taken.
            String out = play("join Confirmer", "give minecraft:diamond 1", "/fly", "/fly2", "look", "wait 2.5", "look");
            assertInOrder(out,
                "[Confirmer] 已确认付费飞行：免费时间耗尽后会先扣除付费物品，再继续飞行。",
                "[Confirmer] inventory slot 0: minecraft:diamond x1",
                "[Confirmer] 已扣除 1 个 minecraft:diamond",
                "[Confirmer] 已开始有偿飞行。",
                "[Confirmer] mayfly=true flying=true",
                "[Confirmer] bossbar: 付费飞行剩余：");
            // Only the first look lists a slot; after the charge the inventory is empty.
            assertEquals(1, count(out, "inventory slot"));
        }

        @Test
        void aRecordFromAnEarlierDayIsResetAtStartAndWhenThePlayerActs() throws Exception {
            LocalDate yesterday = LocalDate.now().minusDays(1);
            writeRecord("Sleeper", FREE_LIMIT, yesterday);
            // A run that only starts and stops is enough for startup to reset yesterday's record
            // to zero and today's date.
            play("stop");
            JsonObject reset = record("Sleeper");
            assertEquals(0, reset.get("freeUsedMillis").getAsLong());
            assertEquals(LocalDate.now().toString(), reset.get("lastResetDate").getAsString());

            // A record dated yesterday that arrives while the server runs is reset by the player's next action.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The game thread joins, then waits 2 s. The sleep of 1 s puts the rewrite of
            // yesterday's record inside that wait, so the reload picks it up and /fly must reset
            // it before starting flight.
            Thread game = new Thread(() -> playInto(out, "join Sleeper", "op", "wait 2", "/flyadmin reload", "/fly"));
            game.start();
            Thread.sleep(1000);
            writeRecord("Sleeper", FREE_LIMIT, yesterday);
            game.join();
            assertTrue(out.toString(StandardCharsets.UTF_8).contains("[Sleeper] 已开启飞行。今日免费飞行剩余 60分钟00秒。"));
        }
    }

    @Nested
    class Refusals {
        @Test
        void fly2WithoutEnoughItemsTakesNoneAndStartsNothing() throws Exception {
            writeRecord("Poor", FREE_LIMIT, LocalDate.now());
            // Cost is 2 paper and the player holds 1, so /fly2 is refused and the inventory line
            // shows the paper untouched.
            String out = play("join Poor", "op", "/flyadmin setcost minecraft:paper 2 30", "give minecraft:paper 1", "/fly2", "look");
            assertInOrder(out,
                "[Poor] 付费飞行需要先扣除付费物品，但你的背包内物品不足，未开始付费飞行。",
                "[Poor] mayfly=false flying=false",
                "[Poor] inventory slot 0: minecraft:paper x1");
        }

        @Test
        void adminCommandsRefuseNonOpsMalformedAndUnknownItemsAndZero() throws Exception {
            // The first command comes before op, so the admin node is hidden and the line is
            // unknown. Then come an ID with capitals, an ID that is well formed but unregistered,
            // and a zero below the minimum of 1.
            String out = play("join Rookie", "/flyadmin setglobal 5", "op", "/flyadmin setcost Minecraft:Paper 1 1",
                "/flyadmin setcost minecraft:emerald 1 1", "/flyadmin setglobal 0");
            assertInOrder(out,
                "[Rookie] Unknown or incomplete command",
                "[Rookie] 物品 ID 格式无效：Minecraft:Paper",
                "[Rookie] 未找到物品 ID：minecraft:emerald",
                "[Rookie] Integer must not be less than 1, found 0");
            // None of the refused commands changed the saved defaults.
            JsonObject config = json(GAME_DIR.resolve("config/flymod.json"));
            assertEquals(60, config.get("defaultFreeMinutes").getAsInt());
            assertEquals("minecraft:diamond", config.get("costItemId").getAsString());
        }

        @Test
        void editedSettingsAndTextsAreReadBack() throws Exception {
            // Starts and stops once so the default config and lang files exist before they are
            // edited.
            play("stop");
            Path langPath = GAME_DIR.resolve("config/flymod-lang.json");
            JsonObject lang = json(langPath);
            lang.addProperty("flyOnFree", "Flying, {remaining} left");
            Files.writeString(langPath, lang.toString(), StandardCharsets.UTF_8);
            // The config keeps only defaultFreeMinutes; the check that follows shows the other
            // keys are not needed to read it.
            Files.writeString(GAME_DIR.resolve("config/flymod.json"), "{\"defaultFreeMinutes\": 5}", StandardCharsets.UTF_8);
            String out = play("join Reader", "/fly");
            assertTrue(out.contains("[Reader] Flying, 05分钟00秒 left"));
        }
    }

    private static String play(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        playInto(out, lines);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void playInto(ByteArrayOutputStream out, String... lines) {
        // Lines are joined with \n and no trailing newline.
        byte[] input = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        try {
            Game.run(new ByteArrayInputStream(input), new PrintStream(out, true, StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // Wrapping in an unchecked exception lets the Runnable at the thread-based test call
            // this, since Runnable cannot throw checked exceptions.
            throw new IllegalStateException(exception);
        }
    }

    private static String uuid(String name) {
        // Name-based UUID of "OfflinePlayer:" plus the name, Minecraft's offline-mode player UUID.
        // The records written here are stored under this key and read back by it.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void writeRecord(String name, long freeUsedMillis, LocalDate date) throws IOException {
        JsonObject record = new JsonObject();
        record.addProperty("playerName", name);
        record.addProperty("freeUsedMillis", freeUsedMillis);
        record.addProperty("lastResetDate", date.toString());
        record.addProperty("announced", true);
        JsonObject players = new JsonObject();
        players.add(uuid(name), record);
        JsonObject store = new JsonObject();
        store.add("players", players);
        // Needed because the folder was deleted before the test; the write replaces the whole
        // file, so it holds only this one player.
        Files.createDirectories(DATA.getParent());
        Files.writeString(DATA, store.toString(), StandardCharsets.UTF_8);
    }

    private static JsonObject record(String name) throws IOException {
        return json(DATA).getAsJsonObject("players").getAsJsonObject(uuid(name));
    }

    private static JsonObject json(Path path) throws IOException {
        return JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static int count(String text, String part) {
        // Pattern.quote makes brackets literal, and limit -1 keeps trailing empty pieces, so a
        // match at the very end still counts. For example, "a[x]b[x]" split on "[x]" gives three
        // pieces, so the count is two.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static void assertInOrder(String text, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue(at >= 0, "missing, or out of order: " + part + "\n" + text);
            // Searching again from the end of each match means the parts must appear in the given
            // order without overlapping. A failure prints the whole transcript.
            from = at + part.length();
        }
    }
}

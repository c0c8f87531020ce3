/*
 * Runs a server-side Fabric mod that gives players timed flight: a daily free allowance, then paid
 * flight that removes a configured number of cost items from the inventory for each fixed cycle of
 * minutes. Commands, the chest GUI and server events all go through enableFlight, switchMode,
 * disableFlight and startPaidFlight, which change a per-player RuntimeFlyState held only in
 * memory. Every 20 ticks accountOnlinePlayers charges the elapsed wall-clock time to the persisted
 * PlayerFlyData, and stopAccounting does the same before flight is turned off. Config, language
 * and per-world player data are Gson JSON files. The data path exists only after SERVER_STARTED,
 * so data loads and saves do nothing before then.
 */
package com.example.flymod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

/**
 * All state is static, so the config, language, data store and runtime maps are shared by every
 * event callback, command and GUI handler, and none of them is synchronized.
 */
public final class FlyMod implements ModInitializer {
    public static final String MOD_ID = "flymod";

    /**
     * One pretty-printing Gson instance reads and writes all three JSON files, so the files stay
     * readable when edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Serves as the FlyConfig default and as the value sanitizeConfig restores when the configured
     * minutes are zero or negative.
     */
    private static final long DEFAULT_FREE_MINUTES = 60L;
    /**
     * Length of the window after an automatic shutdown in which onServerTick keeps zeroing fall
     * distance and raising invulnerableTime, so a player cut off mid-air lands without fall
     * damage.
     */
    private static final long SHUTDOWN_GRACE_MILLIS = 3000L;
    /**
     * Length of the countdown that starts when a paid cycle ends and the inventory lacks enough
     * cost items; updateBossBar also uses it as the full bar length for that countdown.
     */
    private static final long NO_COST_ITEM_SHUTDOWN_MILLIS = 20_000L;
    private static final long ONE_SECOND = 1_000L;
    /**
     * Remaining-second thresholds that sendThresholdWarnings announces once per scope, in addition
     * to its per-second countdown for the last ten seconds.
     */
    private static final int[] WARNING_SECONDS = {600, 300, 60};

    /**
     * The config and language files sit in the loader's shared config directory, unlike dataPath,
     * which is resolved inside each world folder.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("flymod.json");
    private static final Path LANG_PATH = FabricLoader.getInstance().getConfigDir().resolve("flymod-lang.json");

    private static MinecraftServer server;
    /**
     * Stays null until SERVER_STARTED, and loadData and saveData return early while it is null.
     */
    private static Path dataPath;

    private static FlyConfig config = new FlyConfig();
    private static FlyLang lang = new FlyLang();
    /**
     * Replaced as a whole by loadData, including by the admin reload, so code must not hold on to
     * old PlayerFlyData references across a reload.
     */
    private static FlyDataStore dataStore = new FlyDataStore();
    /**
     * Not persisted. Entries are created lazily by computeIfAbsent and never removed, so a player
     * who reconnects finds the same object, already switched off by the disconnect handler.
     */
    private static final Map<UUID, RuntimeFlyState> runtimeStates = new HashMap<>();

    /**
     * Last date seen by resetIfDateChanged. Comparing against it lets the once-per-second check
     * skip the pass over all players on most calls.
     */
    private static LocalDate serverDate = LocalDate.now();
    /**
     * Counts server ticks so that accounting runs only on every 20th tick.
     */
    private static int tickCounter = 0;

    @Override
    public void onInitialize() {
        // Config and language load at mod init, before any world exists. Player data must wait for
        // SERVER_STARTED because its path depends on the world folder.
        loadConfig();
        loadLang();

        ServerLifecycleEvents.SERVER_STARTED.register(startedServer -> {
            server = startedServer;
            serverDate = today();
            // dataPath must be set before loadData, because loadData returns early while it is
            // null.
            dataPath = startedServer.getWorldPath(LevelResource.ROOT).resolve("flymod_data.json");
            loadData();
            // loadPhase true bypasses the early return even though serverDate was just set to
            // today, so stored records dated earlier are reset right after loading.
            resetIfDateChanged(true);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(stoppingServer -> {
            // Charges each online player's pending time without saving, then turns flight off
            // without a grace window, and saves once at the end instead of once per player.
            for (ServerPlayer player : stoppingServer.getPlayerList().getPlayers()) {
                stopAccounting(player, false);
                disableFlight(player, false, false);
            }
            saveData();
        });

        ServerPlayConnectionEvents.JOIN.register((handler, sender, joinedServer) -> onPlayerJoin(handler.player));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, disconnectedServer) -> {
            // Saves the charged time right away. The disableFlight that follows calls
            // stopAccounting again, but that call charges only the few milliseconds since
            // lastAccountMillis was advanced here.
            stopAccounting(handler.player, true);
            disableFlight(handler.player, false, false);
        });

        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, origin, destination) -> {
            // Re-applies flight and clears fall distance after a level change, but only for
            // players whose runtime state is enabled.
            restoreAfterDimensionChange(player);
        });

        // Runs accounting and fall protection through onServerTick at the end of each server tick.
        ServerTickEvents.END_SERVER_TICK.register(FlyMod::onServerTick);

        CommandRegistrationCallback.EVENT.register(FlyMod::registerCommands);
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext registryAccess, Commands.CommandSelection environment) {
        // /fly toggles free flight and /fly gui opens the chest panel. Both need a player source,
        // because getPlayerOrException throws for other command sources.
        dispatcher.register(Commands.literal("fly")
            .executes(context -> toggleFly(context.getSource()))
            .then(Commands.literal("gui")
                .executes(context -> showGui(context.getSource()))));

        // /fly2 confirms or starts paid flight.
        dispatcher.register(Commands.literal("fly2")
            .executes(context -> confirmPaidFly(context.getSource())));

        // Admin commands require the gamemaster permission level. IntegerArgumentType.integer(1)
        // makes the parser reject zero or negative counts and minutes before any handler runs.
        dispatcher.register(Commands.literal("flyadmin")
            .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            .then(Commands.literal("setfree")
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                        .executes(context -> adminSetFree(context.getSource(), EntityArgument.getPlayer(context, "player"), IntegerArgumentType.getInteger(context, "minutes"))))))
            .then(Commands.literal("setglobal")
                .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                    .executes(context -> adminSetGlobal(context.getSource(), IntegerArgumentType.getInteger(context, "minutes")))))
            .then(Commands.literal("setcost")
                .then(Commands.argument("itemId", StringArgumentType.word())
                    .then(Commands.argument("count", IntegerArgumentType.integer(1))
                        .then(Commands.argument("minutes", IntegerArgumentType.integer(1))
                            .executes(context -> adminSetCost(context.getSource(), StringArgumentType.getString(context, "itemId"), IntegerArgumentType.getInteger(context, "count"), IntegerArgumentType.getInteger(context, "minutes")))))))
            .then(Commands.literal("toggleannounce")
                .executes(context -> adminToggleAnnounce(context.getSource())))
            .then(Commands.literal("reload")
                .executes(context -> adminReload(context.getSource()))));
    }

    /**
     * Turns flight off if it is on in either mode. Otherwise it starts FREE mode, but only while
     * free time remains. The date reset runs first so that yesterday's usage cannot block today's
     * allowance.
     */
    private static int toggleFly(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        resetPlayerIfNeeded(player);
        RuntimeFlyState state = runtimeStates.get(player.getUUID());
        if (state != null && state.enabled) {
            disableFlight(player, true, false);
            send(player, lang.flyOff, ChatFormatting.YELLOW);
            return 1;
        }

        PlayerFlyData data = getPlayerData(player);
        // When free time is spent, /fly never starts paid flight by itself. The player is pointed
        // to /fly2 instead.
        if (remainingFreeMillis(data) <= 0) {
            send(player, lang.noFreeUseFly2, ChatFormatting.RED);
            return 0;
        }

        enableFlight(player, FlyMode.FREE);
        send(player, tr(lang.flyOnFree, "remaining", formatMillis(remainingFreeMillis(data))), ChatFormatting.GREEN);
        return 1;
    }

    /**
     * Has three outcomes. Already paid: nothing changes. Flying free with time left: only
     * paidConfirmed is set, and accountFreeMode switches to paid later when the free time runs
     * out. Anything else: items are charged and paid flight starts right away.
     */
    private static int confirmPaidFly(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        resetPlayerIfNeeded(player);
        // computeIfAbsent ensures a state object exists to pass to startPaidFlight, even for a
        // player who has never flown.
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.getUUID(), ignored -> new RuntimeFlyState());
        PlayerFlyData data = getPlayerData(player);

        if (state.enabled && state.mode == FlyMode.PAID) {
            send(player, lang.alreadyPaid, ChatFormatting.YELLOW);
            return 1;
        }

        if (state.enabled && state.mode == FlyMode.FREE && remainingFreeMillis(data) > 0) {
            state.paidConfirmed = true;
            send(player, lang.paidConfirmed, ChatFormatting.GREEN);
            return 1;
        }

        // Reached when not flying, or when flying free with zero remaining in the moment before
        // the next accounting pass turns flight off.
        if (!startPaidFlight(player, state)) {
            send(player, lang.noPaidStartItem, ChatFormatting.RED);
            return 0;
        }
        return 1;
    }

    private static int showGui(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        openFlyGui(player);
        return 1;
    }

    /**
     * Builds a fresh button container on every open and sends the status dashboard to chat along
     * with the menu.
     */
    public static void openFlyGui(ServerPlayer player) {
        resetPlayerIfNeeded(player);
        SimpleContainer inventory = buildGuiInventory();
        Component title = Component.literal("Fly 控制面板")
            .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        SimpleMenuProvider factory = new SimpleMenuProvider(
            (syncId, playerInventory, playerEntity) -> new FlyGuiScreenHandler(syncId, playerInventory, inventory),
            title
        );
        player.openMenu(factory);
        sendStatusDashboard(player);
    }

    /**
     * 27 slots make three rows of nine. The button slots used here (11, 13, 15, 19, 22, 25) must
     * match the cases in FlyGuiScreenHandler.handleButtonClick.
     */
    private static SimpleContainer buildGuiInventory() {
        SimpleContainer inventory = new SimpleContainer(27);
        inventory.setItem(11, namedStack(Items.LIME_DYE, Component.literal("开启免费飞行").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
        inventory.setItem(13, namedStack(Items.ORANGE_DYE, Component.literal("付费飞行").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        inventory.setItem(15, namedStack(Items.RED_DYE, Component.literal("关闭飞行").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
        inventory.setItem(19, namedStack(Items.PAPER, Component.literal("查看剩余时间").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)));
        inventory.setItem(22, namedStack(Items.BOOK, Component.literal("查看付费规则").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)));
        inventory.setItem(25, namedStack(Items.BARRIER, Component.literal("关闭菜单").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        return inventory;
    }

    /**
     * Sets the name through both the custom-name and item-name components.
     */
    private static ItemStack namedStack(Item item, Component name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, name);
        stack.set(DataComponents.ITEM_NAME, name);
        return stack;
    }

    /**
     * Unlike /fly, this turns flight off only in FREE mode. A player flying paid falls through,
     * and if free time remains, enableFlight switches the same state back to FREE mode.
     */
    private static void guiToggleFreeFly(ServerPlayer player) {
        resetPlayerIfNeeded(player);
        RuntimeFlyState state = runtimeStates.get(player.getUUID());
        if (state != null && state.enabled && state.mode == FlyMode.FREE) {
            disableFlight(player, true, false);
            send(player, lang.flyOff, ChatFormatting.YELLOW);
            return;
        }

        PlayerFlyData data = getPlayerData(player);
        if (remainingFreeMillis(data) <= 0) {
            send(player, lang.noFreeUseFly2, ChatFormatting.RED);
            return;
        }

        enableFlight(player, FlyMode.FREE);
        send(player, tr(lang.flyOnFree, "remaining", formatMillis(remainingFreeMillis(data))), ChatFormatting.GREEN);
    }

    /**
     * Follows the same three cases as confirmPaidFly. The failure message is the only result,
     * because GUI clicks have no command return value.
     */
    private static void guiStartPaidFly(ServerPlayer player) {
        resetPlayerIfNeeded(player);
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.getUUID(), ignored -> new RuntimeFlyState());
        PlayerFlyData data = getPlayerData(player);

        if (state.enabled && state.mode == FlyMode.PAID) {
            send(player, lang.alreadyPaid, ChatFormatting.YELLOW);
            return;
        }
        if (state.enabled && state.mode == FlyMode.FREE && remainingFreeMillis(data) > 0) {
            state.paidConfirmed = true;
            send(player, lang.paidConfirmed, ChatFormatting.GREEN);
            return;
        }
        if (!startPaidFlight(player, state)) {
            send(player, lang.noPaidStartItem, ChatFormatting.RED);
        }
    }

    /**
     * Needs no date reset because it only switches flight off. The else branch sends a fixed
     * message rather than a language-file entry.
     */
    private static void guiDisableFly(ServerPlayer player) {
        RuntimeFlyState state = runtimeStates.get(player.getUUID());
        if (state != null && state.enabled) {
            disableFlight(player, true, false);
            send(player, lang.flyOff, ChatFormatting.YELLOW);
        } else {
            send(player, "当前没有处于飞行状态。", ChatFormatting.GRAY);
        }
    }

    private static void guiShowRemaining(ServerPlayer player) {
        sendStatusDashboard(player);
    }

    /**
     * The cost line reuses the dashboard's statusCost template, filled from the current config.
     */
    private static void guiShowPaidRules(ServerPlayer player) {
        send(player, "===== 付费飞行规则 =====", ChatFormatting.LIGHT_PURPLE);
        send(player, tr(lang.statusCost, "count", config.costItemCount, "item", config.costItemId, "minutes", config.costMinutes), ChatFormatting.GOLD);
        send(player, "免费飞行用尽后可使用付费飞行，背包内携带足够的付费物品即可继续飞行。", ChatFormatting.GRAY);
    }

    /**
     * Stamps today's date so that resetPlayerIfNeeded does not wipe the custom limit today; the
     * next day's reset sets it back to -1. freeUsedMillis is left as it is, so with 40 minutes
     * already used, setting 30 leaves zero remaining.
     */
    private static int adminSetFree(CommandSourceStack source, ServerPlayer player, int minutes) {
        PlayerFlyData data = getPlayerData(player);
        data.customFreeMinutes = minutes;
        data.lastResetDate = todayString();
        saveData();
        sendFeedback(source, () -> Component.literal("已将 " + player.getName().getString() + " 今日免费飞行时长设置为 " + minutes + " 分钟。"));
        return 1;
    }

    /**
     * Changes the limit only for players whose customFreeMinutes is not positive. The new value is
     * written to the config file through saveConfig.
     */
    private static int adminSetGlobal(CommandSourceStack source, int minutes) {
        config.defaultFreeMinutes = minutes;
        saveConfig();
        sendFeedback(source, () -> Component.literal("已将全局默认免费飞行时长设置为 " + minutes + " 分钟。"));
        return 1;
    }

    /**
     * Only the identifier string is stored, and costItem resolves it again on every charge. An
     * unknown id resolves to air, which is rejected unless the id is literally minecraft:air.
     */
    private static int adminSetCost(CommandSourceStack source, String itemId, int count, int minutes) {
        Identifier id = parseIdentifier(itemId);
        if (id == null) {
            source.sendFailure(Component.literal("物品 ID 格式无效：" + itemId));
            return 0;
        }
        Item item = lookupItem(id);
        if (item == Items.AIR && !id.equals(Identifier.fromNamespaceAndPath("minecraft", "air"))) {
            source.sendFailure(Component.literal("未找到物品 ID：" + itemId));
            return 0;
        }
        config.costItemId = id.toString();
        config.costItemCount = count;
        config.costMinutes = minutes;
        saveConfig();
        sendFeedback(source, () -> Component.literal("已设置付费飞行为 " + count + " 个 " + id + " 兑换 " + minutes + " 分钟。"));
        return 1;
    }

    /**
     * The new value is persisted at once through saveConfig.
     */
    private static int adminToggleAnnounce(CommandSourceStack source) {
        config.announceOnFirstJoin = !config.announceOnFirstJoin;
        saveConfig();
        sendFeedback(source, () -> Component.literal("进服公告已" + (config.announceOnFirstJoin ? "开启" : "关闭") + "。"));
        return 1;
    }

    /**
     * loadData replaces dataStore with the file's contents while runtimeStates is kept, so flights
     * in progress continue and the next accounting pass charges the reloaded records.
     */
    private static int adminReload(CommandSourceStack source) {
        loadConfig();
        loadLang();
        loadData();
        sendFeedback(source, () -> Component.literal("flymod 配置与数据已重载。"));
        return 1;
    }

    /**
     * announced is persisted and never cleared by the daily resets, so the first-join message is
     * sent once per player record while announcements are on.
     */
    private static void onPlayerJoin(ServerPlayer player) {
        resetPlayerIfNeeded(player);
        PlayerFlyData data = getPlayerData(player);
        if (config.announceOnFirstJoin && !data.announced) {
            send(player, lang.firstJoin, ChatFormatting.AQUA);
            data.announced = true;
            saveData();
        }
    }

    private static void restoreAfterDimensionChange(ServerPlayer player) {
        RuntimeFlyState state = runtimeStates.get(player.getUUID());
        if (state == null || !state.enabled) {
            return;
        }
        applyAbilities(player, true, true);
        player.fallDistance = 0.0F;
    }

    /**
     * Accounting and the date check run on every 20th tick, about once per second at normal tick
     * rate, while fall protection runs on every tick.
     */
    private static void onServerTick(MinecraftServer tickServer) {
        tickCounter++;
        if (tickCounter % 20 == 0) {
            resetIfDateChanged(false);
            accountOnlinePlayers(tickServer);
        }

        long now = System.currentTimeMillis();
        for (ServerPlayer player : tickServer.getPlayerList().getPlayers()) {
            RuntimeFlyState state = runtimeStates.get(player.getUUID());
            if (state == null) {
                continue;
            }

            // Fall distance is cleared both while flying and during the grace window after a
            // forced shutdown, so the player lands without fall damage.
            if (state.enabled || state.invulnerableUntilMillis > now) {
                player.fallDistance = 0.0F;
            }

            if (state.invulnerableUntilMillis > now) {
                // Keeps the damage-immunity tick counter at 60 or more until the grace window
                // ends, without lowering a larger existing value.
                player.invulnerableTime = Math.max(player.invulnerableTime, 60);
            }
        }
    }

    /**
     * Charges wall-clock time, not tick counts, so a slow server still bills real seconds. The
     * clamp to zero guards against a clock that moved backwards.
     */
    private static void accountOnlinePlayers(MinecraftServer tickServer) {
        for (ServerPlayer player : tickServer.getPlayerList().getPlayers()) {
            RuntimeFlyState state = runtimeStates.get(player.getUUID());
            if (state == null || !state.enabled) {
                continue;
            }

            long now = System.currentTimeMillis();
            long elapsed = Math.max(0L, now - state.lastAccountMillis);
            // lastAccountMillis advances before charging, so a later stopAccounting bills only the
            // time after this pass.
            state.lastAccountMillis = now;
            if (elapsed <= 0) {
                continue;
            }

            PlayerFlyData data = getPlayerData(player);
            if (state.mode == FlyMode.FREE) {
                accountFreeMode(player, data, state, elapsed);
            } else {
                accountPaidMode(player, data, state, elapsed);
            }
            // If charging turned flight off, updateBossBar returns at once because state.enabled
            // is false.
            updateBossBar(player, state);
        }
    }

    /**
     * Example with a 60-minute limit: used time 3,299,500 ms gives 300,500 before; adding 1,000
     * gives 299,500 after. That crosses the five-minute mark, so the paid hint is sent exactly
     * once.
     */
    private static void accountFreeMode(ServerPlayer player, PlayerFlyData data, RuntimeFlyState state, long elapsed) {
        long remainingBefore = remainingFreeMillis(data);
        data.freeUsedMillis += elapsed;
        long remainingAfter = remainingFreeMillis(data);

        sendThresholdWarnings(player, state, "free", remainingAfter);

        if (remainingBefore > 5 * 60_000L && remainingAfter <= 5 * 60_000L) {
            send(player, tr(lang.fiveMinutePaidHint, "count", config.costItemCount, "item", config.costItemId, "minutes", config.costMinutes), ChatFormatting.GOLD);
        }

        if (remainingAfter <= 0) {
            // With paidConfirmed set, free flight hands over to paid flight without a gap. If the
            // items are missing, flight stops with a grace window.
            if (state.paidConfirmed) {
                if (!startPaidFlight(player, state)) {
                    disableFlight(player, true, true);
                    send(player, lang.noPaidStartItem, ChatFormatting.RED);
                }
            } else {
                disableFlight(player, true, true);
                send(player, lang.freeExhausted, ChatFormatting.RED);
            }
        }
        // Saves after every pass, so a flying player's record is written to disk about once a
        // second.
        saveData();
    }

    /**
     * Each paid cycle is costCycleMillis long. The cycle index is part of the warning scope, so
     * the 10-, 5- and 1-minute warnings repeat for every new cycle.
     */
    private static void accountPaidMode(ServerPlayer player, PlayerFlyData data, RuntimeFlyState state, long elapsed) {
        data.paidFlyMillis += elapsed;
        state.paidCycleMillis += elapsed;

        long cycleMillis = costCycleMillis();
        long remainingInCycle = Math.max(0L, cycleMillis - state.paidCycleMillis);
        sendThresholdWarnings(player, state, "paid-" + state.paidCycleIndex, remainingInCycle);

        // While a no-item countdown is running, no further charging is tried. The countdown only
        // ends, at zero, with a shutdown.
        if (state.noItemShutdownAtMillis > 0) {
            long remainingShutdown = state.noItemShutdownAtMillis - System.currentTimeMillis();
            // Rounds up, so 19,400 ms left shows 20. That equals the 20 set by
            // beginNoItemShutdown, so the first tick adds no duplicate message; 18,400 ms then
            // sends 19.
            int seconds = (int) Math.ceil(remainingShutdown / 1000.0);
            if (seconds <= 0) {
                state.noItemShutdownAtMillis = 0L;
                disableFlight(player, true, true);
                send(player, lang.noItemShutdownDone, ChatFormatting.RED);
            } else if (seconds != state.lastNoItemCountdownSecond) {
                state.lastNoItemCountdownSecond = seconds;
                send(player, tr(lang.noItemCountdown, "seconds", seconds), ChatFormatting.RED);
            }
            updateBossBar(player, state);
            saveData();
            return;
        }

        // A loop rather than an if, so an elapsed time covering several cycles charges each one.
        // On failure the break leaves paidCycleMillis at or above the cycle length, and the boss
        // bar shows zero remaining.
        while (state.paidCycleMillis >= cycleMillis) {
            if (!removeCostItems(player)) {
                beginNoItemShutdown(player, state);
                break;
            }
            // Subtracting instead of zeroing carries any overshoot: with a 1,800,000 ms cycle and
            // 1,800,700 ms counted, 700 ms carry into the next cycle.
            state.paidCycleMillis -= cycleMillis;
            state.paidCycleIndex++;
            state.warningKeys.clear();
            state.lastCountdownKey = "";
            send(player, costChargedMessage(), ChatFormatting.GOLD);
        }
        saveData();
    }

    /**
     * Resets accounting and warning state so the new flight starts clean. PAID also restarts the
     * cycle and marks it confirmed, while FREE leaves paidConfirmed as it is.
     */
    private static void enableFlight(ServerPlayer player, FlyMode mode) {
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.getUUID(), ignored -> new RuntimeFlyState());
        state.enabled = true;
        state.mode = mode;
        state.lastAccountMillis = System.currentTimeMillis();
        state.noItemShutdownAtMillis = 0L;
        state.lastNoItemCountdownSecond = -1;
        state.warningKeys.clear();
        state.lastCountdownKey = "";
        if (mode == FlyMode.PAID) {
            state.paidConfirmed = true;
            state.paidCycleMillis = 0L;
        }
        applyAbilities(player, true, true);
        player.fallDistance = 0.0F;
        ensureBossBar(player, state);
        updateBossBar(player, state);
    }

    /**
     * Unlike enableFlight, this leaves the no-item shutdown fields and fall distance unchanged.
     * Its only caller, startPaidFlight, uses it when the state is already enabled.
     */
    private static void switchMode(ServerPlayer player, FlyMode mode) {
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.getUUID(), ignored -> new RuntimeFlyState());
        state.mode = mode;
        state.enabled = true;
        state.lastAccountMillis = System.currentTimeMillis();
        state.warningKeys.clear();
        state.lastCountdownKey = "";
        if (mode == FlyMode.PAID) {
            state.paidConfirmed = true;
            state.paidCycleMillis = 0L;
        }
        applyAbilities(player, true, true);
        ensureBossBar(player, state);
        updateBossBar(player, state);
    }

    /**
     * stopAccounting must run before enabled is cleared, because it charges time only for an
     * enabled state. grantGrace is true only on automatic shutdowns; manual, disconnect and
     * server-stop paths pass false.
     */
    private static void disableFlight(ServerPlayer player, boolean save, boolean grantGrace) {
        stopAccounting(player, save);
        // computeIfAbsent lets the disconnect and stop handlers call this for players who never
        // flew, removing their flight abilities anyway.
        RuntimeFlyState state = runtimeStates.computeIfAbsent(player.getUUID(), ignored -> new RuntimeFlyState());
        state.enabled = false;
        state.paidConfirmed = false;
        state.noItemShutdownAtMillis = 0L;
        state.lastNoItemCountdownSecond = -1;
        state.warningKeys.clear();
        state.lastCountdownKey = "";
        if (grantGrace) {
            state.invulnerableUntilMillis = System.currentTimeMillis() + SHUTDOWN_GRACE_MILLIS;
        }
        applyAbilities(player, false, false);
        player.fallDistance = 0.0F;
        removeBossBar(player, state);
    }

    /**
     * The enabled check stops a switched-off state from billing the idle time since its last
     * account. This charge skips warnings and item checks, and the paid overshoot stays only in
     * the in-memory paidCycleMillis.
     */
    private static void stopAccounting(ServerPlayer player, boolean save) {
        RuntimeFlyState state = runtimeStates.get(player.getUUID());
        if (state == null || !state.enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = Math.max(0L, now - state.lastAccountMillis);
        state.lastAccountMillis = now;
        PlayerFlyData data = getPlayerData(player);
        if (state.mode == FlyMode.FREE) {
            data.freeUsedMillis += elapsed;
        } else {
            data.paidFlyMillis += elapsed;
            state.paidCycleMillis += elapsed;
        }
        if (save) {
            saveData();
        }
    }

    /**
     * When flight is revoked, creative and spectator players are skipped so their game-mode flight
     * stays. onUpdateAbilities sends the changed abilities to the client.
     */
    private static void applyAbilities(ServerPlayer player, boolean allowFlying, boolean flying) {
        Abilities abilities = player.getAbilities();
        boolean creativeOrSpectator = player.isCreative() || player.isSpectator();
        if (allowFlying) {
            abilities.mayfly = true;
            abilities.flying = true;
        } else if (!creativeOrSpectator) {
            // Creative and spectator players keep their own flight abilities
            abilities.mayfly = false;
            abilities.flying = false;
        }
        player.onUpdateAbilities();
    }

    private static void beginNoItemShutdown(ServerPlayer player, RuntimeFlyState state) {
        // Setting a deadline makes accountPaidMode switch to its countdown branch on the next
        // pass.
        state.noItemShutdownAtMillis = System.currentTimeMillis() + NO_COST_ITEM_SHUTDOWN_MILLIS;
        state.lastNoItemCountdownSecond = 20;
        send(player, lang.noCostItem, ChatFormatting.RED);
        updateBossBar(player, state);
    }

    /**
     * Sums matching stacks across every slot the player's Inventory container exposes.
     */
    private static int countCostItems(ServerPlayer player) {
        Item item = costItem();
        Inventory inv = player.getInventory();
        int count = 0;
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * All or nothing: the total is checked before anything is removed, so a short inventory is
     * never partly emptied. Example: needing 3 with stacks of 2 and 5 removes 2, then 1, leaving
     * 4.
     */
    private static boolean removeCostItems(ServerPlayer player) {
        int remaining = config.costItemCount;
        Item item = costItem();
        Inventory inv = player.getInventory();

        if (countCostItems(player) < remaining) {
            return false;
        }

        for (int slot = 0; slot < inv.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inv.getItem(slot);
            if (!stack.isEmpty() && stack.getItem() == item) {
                int removed = Math.min(remaining, stack.getCount());
                stack.shrink(removed);
                remaining -= removed;
            }
        }

        // Marks the inventory changed and syncs the open menu so the client sees the removed
        // items.
        inv.setChanged();
        player.containerMenu.broadcastChanges();
        saveData();
        return true;
    }

    /**
     * Falls back to diamonds when the configured id does not parse or names no registered item.
     */
    private static Item costItem() {
        Identifier id = parseIdentifier(config.costItemId);
        if (id == null) {
            return Items.DIAMOND;
        }
        Item item = lookupItem(id);
        return item == Items.AIR && !id.equals(Identifier.fromNamespaceAndPath("minecraft", "air"))
            ? Items.DIAMOND
            : item;
    }

    /**
     * Any failure during lookup counts as "not found" and returns air, which callers check against
     * the explicit minecraft:air id.
     */
    private static Item lookupItem(Identifier id) {
        try {
            return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR);
        } catch (Throwable ignored) {
            return Items.AIR;
        }
    }

    /**
     * Rounds up to whole seconds. warningKeys.add returns false for a key already present, so each
     * threshold fires once per scope. Starting with 50 seconds left fires all three threshold
     * messages in one pass.
     */
    private static void sendThresholdWarnings(ServerPlayer player, RuntimeFlyState state, String scope, long remainingMillis) {
        int remainingSeconds = (int) Math.ceil(Math.max(0L, remainingMillis) / 1000.0);

        for (int warningSecond : WARNING_SECONDS) {
            String key = scope + ":" + warningSecond;
            if (remainingSeconds <= warningSecond && state.warningKeys.add(key)) {
                send(player, tr(lang.timeLeft, "remaining", formatSeconds(remainingSeconds)), ChatFormatting.GOLD);
            }
        }

        // From 10 seconds down to 1, a message goes out only when the rounded second changes,
        // because lastCountdownKey remembers the last one sent.
        if (remainingSeconds <= 10 && remainingSeconds >= 1) {
            String countdownKey = scope + ":countdown:" + remainingSeconds;
            if (!countdownKey.equals(state.lastCountdownKey)) {
                state.lastCountdownKey = countdownKey;
                send(player, tr(lang.timeLeft, "remaining", formatSeconds(remainingSeconds)), ChatFormatting.GOLD);
            }
        }
    }

    /**
     * Reads the data without a date reset; its callers openFlyGui and the GUI paper button rely on
     * an earlier reset, or show stale totals.
     */
    private static void sendStatusDashboard(ServerPlayer player) {
        PlayerFlyData data = getPlayerData(player);
        RuntimeFlyState state = runtimeStates.get(player.getUUID());
        boolean flying = state != null && state.enabled;
        String mode = !flying ? lang.modeNotFlying : (state.mode == FlyMode.FREE ? lang.modeFree : lang.modePaid);

        send(player, lang.statusHeader, ChatFormatting.AQUA);
        send(player, tr(lang.statusFreeRemaining, "remaining", formatMillis(remainingFreeMillis(data))), ChatFormatting.GREEN);
        send(player, tr(lang.statusCurrentState, "mode", mode), ChatFormatting.YELLOW);
        send(player, tr(lang.statusPaidTotal, "time", formatMillis(data.paidFlyMillis)), ChatFormatting.LIGHT_PURPLE);
        send(player, tr(lang.statusCost, "count", config.costItemCount, "item", config.costItemId, "minutes", config.costMinutes), ChatFormatting.GOLD);
        send(player, lang.statusOperation, ChatFormatting.AQUA);
    }

    /**
     * Charges before enabling, so a failed charge leaves the flight state untouched. The state
     * passed in is the same map entry that enableFlight and switchMode fetch, and paidCycleIndex
     * increments afterwards to open a new warning scope.
     */
    private static boolean startPaidFlight(ServerPlayer player, RuntimeFlyState state) {
        if (!removeCostItems(player)) {
            return false;
        }
        if (state.enabled) {
            switchMode(player, FlyMode.PAID);
        } else {
            enableFlight(player, FlyMode.PAID);
        }
        state.paidCycleIndex++;
        send(player, costChargedMessage(), ChatFormatting.GOLD);
        send(player, lang.paidStarted, ChatFormatting.GREEN);
        return true;
    }

    private static String costChargedMessage() {
        return tr(lang.costCharged,
            "count", config.costItemCount,
            "item", config.costItemId,
            "minutes", config.costMinutes
        );
    }

    /**
     * The boss bar is created lazily once per state and reused across flights; the player is added
     * to it on every call.
     */
    private static void ensureBossBar(ServerPlayer player, RuntimeFlyState state) {
        if (state.bossBar == null) {
            state.bossBar = new ServerBossEvent(UUID.randomUUID(), Component.literal("FlyMod"), BossEvent.BossBarColor.GREEN, BossEvent.BossBarOverlay.PROGRESS);
        }
        state.bossBar.addPlayer(player);
    }

    /**
     * Only detaches the player; the bar object stays on the state for the next flight.
     */
    private static void removeBossBar(ServerPlayer player, RuntimeFlyState state) {
        if (state.bossBar != null) {
            state.bossBar.removePlayer(player);
        }
    }

    /**
     * Shows one of three views: the no-item countdown in red, free time in green or the current
     * paid cycle in blue. Example: a 3,600,000 ms free limit with 900,000 ms left gives progress
     * 0.25.
     */
    private static void updateBossBar(ServerPlayer player, RuntimeFlyState state) {
        if (state == null || !state.enabled) {
            return;
        }
        ensureBossBar(player, state);

        PlayerFlyData data = getPlayerData(player);
        long totalMillis;
        long remainingMillis;
        String template;
        BossEvent.BossBarColor color;

        if (state.noItemShutdownAtMillis > 0) {
            totalMillis = NO_COST_ITEM_SHUTDOWN_MILLIS;
            remainingMillis = Math.max(0L, state.noItemShutdownAtMillis - System.currentTimeMillis());
            template = lang.bossBarShutdown;
            color = BossEvent.BossBarColor.RED;
        } else if (state.mode == FlyMode.FREE) {
            totalMillis = freeLimitMillis(data);
            remainingMillis = remainingFreeMillis(data);
            template = lang.bossBarFree;
            color = BossEvent.BossBarColor.GREEN;
        } else {
            totalMillis = costCycleMillis();
            remainingMillis = Math.max(0L, totalMillis - state.paidCycleMillis);
            template = lang.bossBarPaid;
            color = BossEvent.BossBarColor.BLUE;
        }

        float percent = totalMillis <= 0 ? 0.0F : (float) Math.max(0.0, Math.min(1.0, remainingMillis / (double) totalMillis));
        state.bossBar.setProgress(percent);
        state.bossBar.setColor(color);
        state.bossBar.setName(Component.literal(tr(template, "remaining", formatMillis(remainingMillis))).withStyle(ChatFormatting.BOLD));
    }

    /**
     * Runs every second, but goes over all stored players, online or not, only when the date
     * changed or during the startup pass. Each reset clears free and paid totals and the custom
     * free limit.
     */
    private static void resetIfDateChanged(boolean loadPhase) {
        LocalDate current = today();
        if (current.equals(serverDate) && !loadPhase) {
            return;
        }
        if (!current.equals(serverDate)) {
            serverDate = current;
        }

        for (PlayerFlyData data : dataStore.players.values()) {
            if (!todayString().equals(data.lastResetDate)) {
                data.freeUsedMillis = 0L;
                data.paidFlyMillis = 0L;
                data.lastResetDate = todayString();
                data.customFreeMinutes = -1L;
            }
        }
        saveData();
    }

    /**
     * Applies the same reset to one player when a command or join needs current figures, even
     * between passes of the global check.
     */
    private static void resetPlayerIfNeeded(ServerPlayer player) {
        PlayerFlyData data = getPlayerData(player);
        if (!todayString().equals(data.lastResetDate)) {
            data.freeUsedMillis = 0L;
            data.paidFlyMillis = 0L;
            data.lastResetDate = todayString();
            data.customFreeMinutes = -1L;
            saveData();
        }
    }

    /**
     * Keys are UUID strings so the map serializes as a JSON object. The name is recorded only when
     * the record is first created.
     */
    private static PlayerFlyData getPlayerData(ServerPlayer player) {
        return dataStore.players.computeIfAbsent(player.getUUID().toString(), ignored -> {
            PlayerFlyData data = new PlayerFlyData();
            data.playerName = player.getName().getString();
            data.lastResetDate = todayString();
            return data;
        });
    }

    /**
     * A positive custom value overrides the global default; -1 means none. Example: 60 minutes
     * gives 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static long freeLimitMillis(PlayerFlyData data) {
        long minutes = data.customFreeMinutes > 0 ? data.customFreeMinutes : config.defaultFreeMinutes;
        return minutes * 60L * ONE_SECOND;
    }

    private static long remainingFreeMillis(PlayerFlyData data) {
        return Math.max(0L, freeLimitMillis(data) - data.freeUsedMillis);
    }

    /**
     * The max with 1 keeps the cycle at least one minute long, so the while loop in
     * accountPaidMode always ends. 30 minutes gives 1,800,000 ms.
     */
    private static long costCycleMillis() {
        return Math.max(1L, config.costMinutes) * 60L * ONE_SECOND;
    }

    /**
     * A missing file is created with defaults. A file that fails to read or parse leaves defaults
     * in memory without overwriting the file.
     */
    private static void loadConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                config = new FlyConfig();
                saveConfig();
                return;
            }
            String json = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            FlyConfig loaded = GSON.fromJson(json, FlyConfig.class);
            config = loaded == null ? new FlyConfig() : loaded;
            sanitizeConfig();
        } catch (Exception exception) {
            config = new FlyConfig();
        }
    }

    /**
     * Sanitizes before writing, so admin changes are bounded the same way as loaded values. IO
     * errors are dropped without notice.
     */
    private static void saveConfig() {
        sanitizeConfig();
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Files.writeString(CONFIG_PATH, GSON.toJson(config), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Repairs non-positive numbers and an unparseable item id. An id that parses but names no item
     * is left alone, and costItem handles it at charge time.
     */
    private static void sanitizeConfig() {
        if (config.defaultFreeMinutes <= 0) {
            config.defaultFreeMinutes = DEFAULT_FREE_MINUTES;
        }
        if (config.costItemCount <= 0) {
            config.costItemCount = 1;
        }
        if (config.costMinutes <= 0) {
            config.costMinutes = 30;
        }
        if (parseIdentifier(config.costItemId) == null) {
            config.costItemId = "minecraft:diamond";
        }
    }

    /**
     * Unlike the config, the language file is rewritten after a successful load, so any keys
     * filled in by sanitizeLang appear in the file.
     */
    private static void loadLang() {
        try {
            Files.createDirectories(LANG_PATH.getParent());
            if (Files.notExists(LANG_PATH)) {
                lang = new FlyLang();
                saveLang();
                return;
            }
            String json = Files.readString(LANG_PATH, StandardCharsets.UTF_8);
            FlyLang loaded = GSON.fromJson(json, FlyLang.class);
            lang = loaded == null ? new FlyLang() : loaded;
            sanitizeLang();
            saveLang();
        } catch (Exception exception) {
            lang = new FlyLang();
        }
    }

    private static void saveLang() {
        sanitizeLang();
        try {
            Files.createDirectories(LANG_PATH.getParent());
            Files.writeString(LANG_PATH, GSON.toJson(lang), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Fills each null string with its default. A new FlyLang field needs its own line here, or a
     * file without that key could hand tr a null template.
     */
    private static void sanitizeLang() {
        FlyLang defaults = new FlyLang();
        if (lang.flyOff == null) lang.flyOff = defaults.flyOff;
        if (lang.paidStarted == null) lang.paidStarted = defaults.paidStarted;
        if (lang.paidConfirmed == null) lang.paidConfirmed = defaults.paidConfirmed;
        if (lang.alreadyPaid == null) lang.alreadyPaid = defaults.alreadyPaid;
        if (lang.noFreeUseFly2 == null) lang.noFreeUseFly2 = defaults.noFreeUseFly2;
        if (lang.fiveMinutePaidHint == null) lang.fiveMinutePaidHint = defaults.fiveMinutePaidHint;
        if (lang.freeExhausted == null) lang.freeExhausted = defaults.freeExhausted;
        if (lang.noCostItem == null) lang.noCostItem = defaults.noCostItem;
        if (lang.noPaidStartItem == null) lang.noPaidStartItem = defaults.noPaidStartItem;
        if (lang.noItemShutdownDone == null) lang.noItemShutdownDone = defaults.noItemShutdownDone;
        if (lang.firstJoin == null) lang.firstJoin = defaults.firstJoin;
        if (lang.flyOnFree == null) lang.flyOnFree = defaults.flyOnFree;
        if (lang.timeLeft == null) lang.timeLeft = defaults.timeLeft;
        if (lang.noItemCountdown == null) lang.noItemCountdown = defaults.noItemCountdown;
        if (lang.costCharged == null) lang.costCharged = defaults.costCharged;
        if (lang.statusHeader == null) lang.statusHeader = defaults.statusHeader;
        if (lang.statusFreeRemaining == null) lang.statusFreeRemaining = defaults.statusFreeRemaining;
        if (lang.statusCurrentState == null) lang.statusCurrentState = defaults.statusCurrentState;
        if (lang.statusPaidTotal == null) lang.statusPaidTotal = defaults.statusPaidTotal;
        if (lang.statusCost == null) lang.statusCost = defaults.statusCost;
        if (lang.statusOperation == null) lang.statusOperation = defaults.statusOperation;
        if (lang.modeNotFlying == null) lang.modeNotFlying = defaults.modeNotFlying;
        if (lang.modeFree == null) lang.modeFree = defaults.modeFree;
        if (lang.modePaid == null) lang.modePaid = defaults.modePaid;
        if (lang.bossBarFree == null) lang.bossBarFree = defaults.bossBarFree;
        if (lang.bossBarPaid == null) lang.bossBarPaid = defaults.bossBarPaid;
        if (lang.bossBarShutdown == null) lang.bossBarShutdown = defaults.bossBarShutdown;
    }

    /**
     * Returns before server start. A parsed file without a players object gets an empty map so
     * getPlayerData can still add records.
     */
    private static void loadData() {
        if (dataPath == null) {
            return;
        }
        try {
            Files.createDirectories(dataPath.getParent());
            if (Files.notExists(dataPath)) {
                dataStore = new FlyDataStore();
                saveData();
                return;
            }
            String json = Files.readString(dataPath, StandardCharsets.UTF_8);
            FlyDataStore loaded = GSON.fromJson(json, FlyDataStore.class);
            dataStore = loaded == null ? new FlyDataStore() : loaded;
            if (dataStore.players == null) {
                dataStore.players = new HashMap<>();
            }
        } catch (Exception exception) {
            dataStore = new FlyDataStore();
        }
    }

    /**
     * Rewrites the whole store on every call, including each accounting pass for every flying
     * player.
     */
    private static void saveData() {
        if (dataPath == null) {
            return;
        }
        try {
            Files.createDirectories(dataPath.getParent());
            Files.writeString(dataPath, GSON.toJson(dataStore), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses the system default time zone, so the daily reset happens at the host's local midnight.
     */
    private static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    /**
     * ISO year-month-day text; this is the value stored in and compared with lastResetDate.
     */
    private static String todayString() {
        return today().toString();
    }

    /**
     * Returns null for null, blank or malformed input.
     */
    private static Identifier parseIdentifier(String raw) {
        try {
            return raw == null || raw.isBlank() ? null : Identifier.tryParse(raw);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Rounds up, so 1 ms shows as one second. Example: 61,500 ms becomes 62 s, shown as minutes 01
     * and seconds 02.
     */
    private static String formatMillis(long millis) {
        return formatSeconds((int) Math.ceil(Math.max(0, millis) / 1000.0));
    }

    private static String formatSeconds(int totalSeconds) {
        int minutes = Math.max(0, totalSeconds) / 60;
        int seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d分钟%02d秒", minutes, seconds);
    }

    private static void send(ServerPlayer player, String message) {
        send(player, message, ChatFormatting.AQUA);
    }

    private static void send(ServerPlayer player, String message, ChatFormatting... formatting) {
        player.sendSystemMessage(Component.literal(message).withStyle(formatting));
    }

    /**
     * Placeholders come in name/value pairs and replace every {name}; an odd trailing argument is
     * ignored. Example: tr("{a}-{a}", "a", 5) gives "5-5".
     */
    private static String tr(String template, Object... placeholders) {
        String result = template == null ? "" : template;
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            result = result.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        }
        return result;
    }

    /**
     * The true flag also broadcasts the feedback to other operators.
     */
    private static void sendFeedback(CommandSourceStack source, Supplier<Component> supplier) {
        source.sendSuccess(supplier, true);
    }

    /**
     * Per-player flight session state, in memory only. enabled and mode decide which accounting
     * branch runs.
     */
    private static final class RuntimeFlyState {
        boolean enabled = false;
        FlyMode mode = FlyMode.FREE;
        /**
         * Set by /fly2 or the GUI during free flight so that accountFreeMode starts paid flight
         * when the free time is gone; cleared by disableFlight.
         */
        boolean paidConfirmed = false;
        /**
         * Wall-clock time of the last charge; every charge bills only the time since this value.
         */
        long lastAccountMillis = System.currentTimeMillis();
        /**
         * Milliseconds used in the current paid cycle. A cycle is charged when this reaches
         * costCycleMillis.
         */
        long paidCycleMillis = 0L;
        /**
         * Increments with each paid cycle and becomes part of the warning scope string.
         */
        long paidCycleIndex = 0L;
        /**
         * Deadline of the no-item shutdown countdown; 0 means no countdown is running.
         */
        long noItemShutdownAtMillis = 0L;
        /**
         * Last countdown second announced; -1 means none yet.
         */
        int lastNoItemCountdownSecond = -1;
        long invulnerableUntilMillis = 0L;
        /**
         * Holds keys of the form scope:seconds for threshold warnings already sent in this flight.
         */
        Set<String> warningKeys = new HashSet<>();
        String lastCountdownKey = "";
        /**
         * Null until ensureBossBar first runs for this state.
         */
        ServerBossEvent bossBar;
    }

    private enum FlyMode {
        FREE,
        PAID
    }

    /**
     * Gson maps these fields directly to the keys in flymod.json.
     */
    private static final class FlyConfig {
        long defaultFreeMinutes = DEFAULT_FREE_MINUTES;
        String costItemId = "minecraft:diamond";
        int costItemCount = 1;
        int costMinutes = 30;
        boolean announceOnFirstJoin = true;
    }

    private static final class FlyDataStore {
        Map<String, PlayerFlyData> players = new HashMap<>();
    }

    private static final class PlayerFlyData {
        String playerName = "";
        long freeUsedMillis = 0L;
        String lastResetDate = todayString();
        long paidFlyMillis = 0L;
        /**
         * -1, or any non-positive value, means the global default free limit applies.
         */
        long customFreeMinutes = -1L;
        /**
         * Records whether the first-join announcement was sent; the daily resets leave it
         * untouched.
         */
        boolean announced = false;
    }

    /**
     * Message templates; tr fills the {name} placeholders, such as {remaining}, {count}, {item},
     * {minutes} and {seconds}.
     */
    private static final class FlyLang {
        String flyOff = "已关闭飞行。";
        String paidStarted = "已开始有偿飞行。";
        String paidConfirmed = "已确认付费飞行：免费时间耗尽后会先扣除付费物品，再继续飞行。";
        String alreadyPaid = "你已处于付费飞行状态。";
        String noFreeUseFly2 = "今日免费飞行时间已用尽，请输入 /fly2 确认进入付费飞行。";
        String fiveMinutePaidHint = "将超出免费时间（还有5min），接下来每飞行 {minutes} 分钟需要消耗 {count} 个 {item}，确认继续飞行请聊天框输入 /fly2";
        String freeExhausted = "免费飞行时间已用尽，飞行已关闭。需要继续飞行请输入 /fly2。";
        String noCostItem = "未在背包内检测到付费物品，20s 后飞行自动关闭。";
        String noPaidStartItem = "付费飞行需要先扣除付费物品，但你的背包内物品不足，未开始付费飞行。";
        String noItemShutdownDone = "未检测到付费物品，飞行已自动关闭。";
        String firstJoin = "本服加入 fly 模组，输入 /fly 即可开始或结束，此功能每天免费一小时，超出时间需消耗付费物品。";
        String flyOnFree = "已开启飞行。今日免费飞行剩余 {remaining}。";
        String timeLeft = "请注意：飞行时间还剩 {remaining}！";
        String noItemCountdown = "付费物品不足，飞行将在 {seconds}s 后关闭。";
        String costCharged = "已扣除 {count} 个 {item}，获得下一段 {minutes} 分钟付费飞行。";
        String statusHeader = "====== Fly 状态面板 ======";
        String statusFreeRemaining = "今日剩余免费时间：{remaining}";
        String statusCurrentState = "当前状态：{mode}";
        String statusPaidTotal = "付费累计飞行：{time}";
        String statusCost = "付费标准：{count} 个 {item} = {minutes} 分钟";
        String statusOperation = "操作：输入 /fly 开启或关闭；免费耗尽后输入 /fly2 确认付费飞行。";
        String modeNotFlying = "未飞行";
        String modeFree = "免费飞行";
        String modePaid = "付费飞行";
        String bossBarFree = "免费飞行剩余：{remaining}";
        String bossBarPaid = "付费飞行剩余：{remaining}";
        String bossBarShutdown = "物品不足关闭倒计时：{remaining}";
    }

    /**
     * A three-row chest menu used as a button panel; clicks on its own slots run actions instead
     * of moving items.
     */
    public static final class FlyGuiScreenHandler extends ChestMenu {
        private final Container guiInventory;

        public FlyGuiScreenHandler(int syncId, Inventory playerInventory, Container guiInventory) {
            super(MenuType.GENERIC_9x3, syncId, playerInventory, guiInventory, 3);
            this.guiInventory = guiInventory;
        }

        @Override
        public void clicked(int slotIndex, int button, ContainerInput action, Player player) {
            // Clicks on any of the 27 panel slots run the button action and are never passed to
            // the superclass, so the button items cannot be picked up.
            if (slotIndex >= 0 && slotIndex < this.guiInventory.getContainerSize()) {
                if (player instanceof ServerPlayer serverPlayer) {
                    handleButtonClick(slotIndex, serverPlayer);
                }
                this.broadcastChanges();
                return;
            }

            // Shift-click and hotbar swaps are refused even from the player's own slots, so
            // nothing can be moved into or out of the panel.
            if (action == ContainerInput.QUICK_MOVE || action == ContainerInput.SWAP) {
                this.broadcastChanges();
                return;
            }
            // Drag distribution is blocked for the same reason; all other clicks in the player's
            // inventory go to the normal handling.
            if (action == ContainerInput.QUICK_CRAFT) {
                this.broadcastChanges();
                return;
            }
            super.clicked(slotIndex, button, action, player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            // Returning an empty stack leaves the slots unchanged on any quick-move request.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // Returning true keeps the panel open regardless of where the player is.
            return true;
        }

        private void handleButtonClick(int slotIndex, ServerPlayer player) {
            // Panel slots without a case do nothing. Slot 25 closes the menu through the player
            // instead of running a flight action.
            switch (slotIndex) {
                case 11 -> guiToggleFreeFly(player);
                case 13 -> guiStartPaidFly(player);
                case 15 -> guiDisableFly(player);
                case 19 -> guiShowRemaining(player);
                case 22 -> guiShowPaidRules(player);
                case 25 -> player.closeContainer();
            }
        }
    }
}

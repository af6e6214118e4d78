package com.bytedance.ttgame.module.udp

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.udp.api.IUdpService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The module's start: a host that loads the module under Robolectric and runs every job against
 * the local strategy and echo servers. Run it with `mvn -q test -Dtest=ExampleHost`; it is not
 * part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() = Host().use { host ->
        println("== speed servers: echo 127.0.0.1:${host.echo.port}, silent 127.0.0.1:${host.silentPort}")
        // The 5 s run lets the automatic common job fetch its strategy and report.
        host.start()
        host.runUntil(5_000)
        val udp = ModuleManager.getService(IUdpService::class.java)!!
        println("== startManually(\"127.0.0.1\", \"\")")
        // An empty tag is refused, so no game strategy is fetched here.
        udp.startManually("127.0.0.1", "")
        host.runUntil(1_000)
        println("== startManually(\"127.0.0.1\", \"battle-42\")")
        udp.startManually("127.0.0.1", "battle-42")
        host.runUntil(4_000)
        println("== endManually()")
        udp.endManually()
        // Counted before the 3 s wait, so the last lines show whether any game report came after
        // endManually.
        val gameReports = host.reports(Host.GAME).size
        host.runUntil(3_000)

        println("== udp reports")
        for (report in host.reports()) {
            // eid is printed only where a report has it, which here is a manual game report.
            println((Host.REPORT_KEYS + "eid").filter { report.has(it) }.joinToString(" ") { "$it=${report.get(it)}" })
        }
        println("== game reports at endManually: $gameReports, at the end: ${host.reports(Host.GAME).size}")
        println("== strategy requests: ${host.strategyServer.requests}")
        println("== udp_monitor_log messages: ${host.monitor.logs.size}")
    }
}

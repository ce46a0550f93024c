/*
 * Stand-in for the native SNMP trap library "SNMPTrapSender" that SNMPTrapJNIHandler loads
 * (not served by any registry). It sends an SNMPv2c trap through Debian's net-snmp library.
 */
#include <stdlib.h>
#include <string.h>
#include <net-snmp/net-snmp-config.h>
#include <net-snmp/net-snmp-includes.h>
#include "SNMPTrapSender.h"

static const oid SYS_UPTIME_OID[] = { 1, 3, 6, 1, 2, 1, 1, 3, 0 };
static const oid SNMP_TRAP_OID[] = { 1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0 };

void snmp_trap_init(const char *dataPath, int debug)
{
    /* persistent files of the library go under the server's data directory */
    netsnmp_ds_set_string(NETSNMP_DS_LIBRARY_ID, NETSNMP_DS_LIB_PERSISTENT_DIR, dataPath);
    netsnmp_ds_set_boolean(NETSNMP_DS_LIBRARY_ID, NETSNMP_DS_LIB_DONT_READ_CONFIGS, 1);
    /* OIDs are given numerically: no MIB files are read */
    setenv("MIBS", "", 1);
    snmp_set_do_debugging(debug);
    init_snmp("SNMPTrapSender");
}

/* destination is "host" or "host:port" (port 162 when absent); returns 1 once the trap is sent */
int snmp_trap_send(const char *destination, const char *trapOid, const char *message, const char *community)
{
    oid trap[MAX_OID_LEN];
    size_t trapLen = MAX_OID_LEN;
    char uptime[32];
    netsnmp_session session, *ss;
    netsnmp_transport *transport;
    netsnmp_pdu *pdu;

    if (!read_objid(trapOid, trap, &trapLen)) {
        snmp_log(LOG_ERR, "SNMPTrapSender: bad trap OID %s\n", trapOid);
        return 0;
    }
    transport = netsnmp_transport_open_client("snmptrap", destination);
    if (transport == NULL) {
        snmp_log(LOG_ERR, "SNMPTrapSender: cannot reach %s\n", destination);
        return 0;
    }
    snmp_sess_init(&session);
    session.version = SNMP_VERSION_2c;
    session.community = (u_char *) community;
    session.community_len = strlen(community);
    ss = snmp_add(&session, transport, NULL, NULL);
    if (ss == NULL) {
        return 0;
    }
    pdu = snmp_pdu_create(SNMP_MSG_TRAP2);
    snprintf(uptime, sizeof(uptime), "%ld", get_uptime());
    snmp_add_var(pdu, SYS_UPTIME_OID, OID_LENGTH(SYS_UPTIME_OID), 't', uptime);
    snmp_add_var(pdu, SNMP_TRAP_OID, OID_LENGTH(SNMP_TRAP_OID), 'o', trapOid);
    snmp_add_var(pdu, trap, trapLen, 's', message);
    if (!snmp_send(ss, pdu)) {
        snmp_sess_perror("SNMPTrapSender", ss);
        snmp_free_pdu(pdu);
        snmp_close(ss);
        return 0;
    }
    snmp_close(ss);
    return 1;
}

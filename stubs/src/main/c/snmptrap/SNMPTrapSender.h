/* Stand-in for the native SNMP trap library's interface (see SNMPTrapSender.c). */
void snmp_trap_init(const char *dataPath, int debug);
int snmp_trap_send(const char *destination, const char *trapOid, const char *message, const char *community);

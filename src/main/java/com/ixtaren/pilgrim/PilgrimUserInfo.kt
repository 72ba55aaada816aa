package com.ixtaren.pilgrim

/** Host-app key/value pairs sent along with API calls. */
class PilgrimUserInfo : HashMap<String, String>()

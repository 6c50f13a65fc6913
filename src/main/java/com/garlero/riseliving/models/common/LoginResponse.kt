package com.garlero.riseliving.models.common

import io.realm.RealmObject

class LoginResponse {
    var userData: UserData? = null
    var propertyData: PropertyData? = null
    var deviceData: DeviceData? = null
    var uuid: String? = null
}

open class UserData : RealmObject() {
    var id: String? = null
    var email: String? = null
    var firstname: String? = null
    var lastname: String? = null
    var phoneNo: String? = null
    var profileImg: String? = null
    var userTypeId: String? = null
    var staffRolesId: String? = null
    var residentRolesId: String? = null
    var token: String? = null
    var authToken: String? = null
    var refreshToken: String? = null
    var authTokenExpiresAt: String? = null
    var unit: UnitData? = null
    var isResidentAllowedInKiosk: Boolean? = null
    var availableForChat: Boolean? = null
    var availableForGroupChat: Boolean? = null
    var enableCallForVisitor: Boolean? = null
    var enableCallForVisitorVideo: Boolean? = null
    var dwollaCustomerId: String? = null
    var isPaymentTermsAndConditionsAccepted: Boolean? = null
    var packagesPinCode: String? = null
    var saltoUser: SaltoUser? = null
    var saltoSvnUser: SaltoUser? = null
    var isOpenPathUser: Boolean? = null
    var isTenantAdmin: Boolean? = null
    var kastleProperty: KastleProperty? = null
    var userLocale: String? = null
}

open class PropertyData : RealmObject() {
    var id: String? = null
    var name: String? = null
    var timezone: String? = null
    var propertyImg: String? = null
    var phoneNo: String? = null
    var colour: String? = null
    var marketplaceKeepalive: Int? = null
    var isUserIntegratedProperty: Boolean? = null
    var showPermissionToEnterVisitor: Boolean? = null
    var showLedgerToResident: Boolean? = null
    var enableCallForVisitor: Boolean? = null
    var enableCallForVisitorVideo: Boolean? = null
    var enableAssignmentValetAssociation: Boolean? = null
    var valetAssignmentValetCategoryId: String? = null
    var paymentUrl: String? = null
    var isCustomPaymentUrl: Boolean? = null
    var isCompleteWorkOrderEnabled: Boolean? = null
    var isBeaconEnabled: Boolean? = null
    var isOpenPathProperty: Boolean? = null
    var kastleProperty: KastleProperty? = null
    var propertyManagerLocale: String? = null
    var appTheme: String? = null
}

class UnitData {
    var id: String? = null
    var unitNumber: String? = null
    var isDefaultUnit: Boolean? = null
}

class SaltoUser {
    var isSaltoUser = false
    var isSaltoLoginRequired = false
    var email: String? = null
}

class KastleProperty {
    var enabled: Boolean? = null
    var kastleUserGuid: String? = null
    var hasAccessProfile = false
}

class DeviceData {
    var appType: String? = null
    var endpointId: String? = null
}

class Auth0Response {
    var auth0Data: Auth0Data? = null
}

class Auth0Data {
    var isAuth0Enabled: Boolean? = null
    var configData: Auth0ConfigData? = null
}

class Auth0ConfigData {
    var clientId: String? = null
}

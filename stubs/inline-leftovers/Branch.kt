// Plain stand-in for Branch's integration-validator row item (not in the served io.branch library), used by the
// orphan "more info" dialog of ClickHandler: d = message, e = link.
package io.branch.referral.validators

class IntegrationValidatorDialogRowItem(val d: String, val e: String)

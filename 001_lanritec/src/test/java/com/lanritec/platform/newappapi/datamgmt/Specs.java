/*
 * Holds the two OpenAPI JSON documents that the data management tests parse with
 * OASUtils.getOpenAPI. Each is written with single quotes and becomes JSON by replacing every
 * single quote with a double quote, so no value can contain an apostrophe. CUSTOMERS has a
 * Customer schema with a nested address object and an orders array of objects. TREE has a Node
 * schema whose children are Nodes again.
 */
package com.lanritec.platform.newappapi.datamgmt;

/** An OpenAPI document (JSON) of a customer service: list, lookup and update operations over one schema, the last two behind basic authentication. */
final class Specs {
    /**
     * The list operation returns an array of Customer, while lookup and update return a single
     * Customer and update also takes one as its body; both take id as a required path parameter.
     */
    static final String CUSTOMERS = ("{'openapi': '3.0.1', 'info': {'title': 'Customers', 'version': '1.0'},"
            + " 'servers': [{'url': 'http://127.0.0.1:18450/crm'}],"
            + " 'paths': {"
            + "  '/customers': {'get': {'operationId': 'listCustomers',"
            + "    'parameters': [{'name': 'city', 'in': 'query', 'schema': {'type': 'string'}}],"
            + "    'responses': {'200': {'description': 'ok', 'content': {'application/json': {'schema':"
            + "      {'type': 'array', 'items': {'$ref': '#/components/schemas/Customer'}}}}}}}},"
            + "  '/customers/{id}': {'get': {'operationId': 'getCustomer', 'security': [{'basicAuth': []}],"
            + "    'parameters': [{'name': 'id', 'in': 'path', 'required': true, 'schema': {'type': 'string'}}],"
            + "    'responses': {'200': {'description': 'ok', 'content': {'application/json': {'schema':"
            + "      {'$ref': '#/components/schemas/Customer'}}}}}},"
            + "   'put': {'operationId': 'updateCustomer', 'security': [{'basicAuth': []}],"
            + "    'parameters': [{'name': 'id', 'in': 'path', 'required': true, 'schema': {'type': 'string'}}],"
            + "    'requestBody': {'content': {'application/json': {'schema': {'$ref': '#/components/schemas/Customer'}}}},"
            + "    'responses': {'200': {'description': 'ok', 'content': {'application/json': {'schema':"
            + "      {'$ref': '#/components/schemas/Customer'}}}}}}}},"
            + " 'components': {'securitySchemes': {'basicAuth': {'type': 'http', 'scheme': 'BASIC'}},"
            + "  'schemas': {'Customer': {'type': 'object', 'properties': {"
            + "  'id': {'type': 'string'}, 'name': {'type': 'string'}, 'age': {'type': 'integer'},"
            + "  'address': {'type': 'object', 'properties': {'city': {'type': 'string'}, 'zip': {'type': 'string'}}},"
            + "  'orders': {'type': 'array', 'items': {'type': 'object', 'properties': {'number': {'type': 'string'}, 'total': {'type': 'number'}}}}"
            + " }}}}}").replace('\'', '"');

    /** A tree: each node has a free-form object and its children, which are nodes again. */
    static final String TREE = ("{'openapi': '3.0.1', 'info': {'title': 'Tree', 'version': '1.0'}, 'paths': {},"
            + " 'components': {'schemas': {'Node': {'type': 'object', 'properties': {'meta': {'type': 'object'},"
            + " 'children': {'type': 'array', 'items': {'$ref': '#/components/schemas/Node'}}}}}}}").replace('\'', '"');

    /**
     * The private constructor leaves the class with constants only.
     */
    private Specs() {
    }
}

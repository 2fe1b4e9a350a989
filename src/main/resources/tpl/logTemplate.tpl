${nowTime} ${inOrOut}: ${reason}; node: ${node}; connection: ${connection}; virtualHost: ${virtualHost}; exchange: ${exchangeName}; routingKey: ${routingKey}; message: ${message}
